/*
 * Turns a multipart/form-data request into a list of FileItemFacade parts. It runs
 * commons-fileupload over the request and wraps each resulting DiskFileItem, so callers never see
 * the library's item type or its factory. A caller checks isMultipartHttpContent first, may set a
 * per-file size limit, and then calls parseRequest to read the body.
 */
package com.obtetro.commons.fileupload;

import com.obtetro.servlet.http.HttpServletRequestFacade;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.fileupload2.core.DiskFileItem;
import org.apache.commons.fileupload2.core.DiskFileItemFactory;
import org.apache.commons.fileupload2.jakarta.servlet6.JakartaServletFileUpload;
import org.apache.commons.io.FileCleaningTracker;

/** Parses multipart/form-data requests with commons-fileupload. */
public class ServletFileUploadFacade {

    /**
     * Every instance shares this tracker, so temporary files of large parts from any parser are
     * tracked in one place and deleted once their items are garbage collected.
     */
    private static final FileCleaningTracker FILE_CLEANING_TRACKER = new FileCleaningTracker();

    /**
     * Each instance has its own parser, so a size limit set on one instance does not affect the
     * others.
     */
    private final JakartaServletFileUpload<DiskFileItem, DiskFileItemFactory> upload =
            new JakartaServletFileUpload<>(DiskFileItemFactory.builder()
                    .setFileCleaningTracker(FILE_CLEANING_TRACKER).get());

    public boolean isMultipartHttpContent(HttpServletRequestFacade request) {
        return JakartaServletFileUpload.isMultipartContent(request);
    }

    /** Largest size of one uploaded file in bytes; -1 for no limit. */
    public void setFileSizeMax(long fileSizeMax) {
        upload.setFileSizeMax(fileSizeMax);
    }

    /** Reads the whole body; a malformed body or a file above the limit throws a FileUploadException. */
    public List<FileItemFacade> parseRequest(HttpServletRequestFacade request) throws IOException {
        return upload.parseRequest(request).stream()
                .map(ServletFileUploadFacade::facade)
                .collect(Collectors.toList());
    }

    /**
     * Every method of the returned part forwards straight to the wrapped item, so callers work
     * only through the facade interface.
     */
    private static FileItemFacade facade(DiskFileItem item) {
        return new FileItemFacade() {
            @Override
            public boolean isFormField() {
                return item.isFormField();
            }

            @Override
            public String getFieldName() {
                return item.getFieldName();
            }

            @Override
            public String getString() {
                return item.getString();
            }

            @Override
            public byte[] get() {
                return item.get();
            }

            @Override
            public String getName() {
                return item.getName();
            }
        };
    }
}
