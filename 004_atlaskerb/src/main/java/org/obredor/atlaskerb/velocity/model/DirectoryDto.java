/*
 * Copies a Crowd Directory into plain fields that Velocity templates can read. The directory type
 * and allowed operations are stored as enum names, and the attributes go into a new HashMap so
 * later changes to that map do not reach the copy. from returns null for a null directory, and the
 * list helper maps each entry through from. Date getters return new Date objects, and the
 * formatted getters render yyyy-MM-dd.
 */
package org.obredor.atlaskerb.velocity.model;

import com.atlassian.crowd.embedded.api.Directory;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class DirectoryDto {

    private final Long id;
    private final String name;
    private final boolean active;
    private final String description;
    private final String type;
    private final Map<String, String> attributes;
    private final Set<String> allowedOperations;
    private final Date createdDate;
    private final Date updatedDate;

    private DirectoryDto(Long id, String name, boolean active, String description, String type,
                         Map<String, String> attributes, Set<String> allowedOperations, Date createdDate, Date updatedDate) {
        this.id = id;
        this.name = name;
        this.active = active;
        this.description = description;
        this.type = type;
        this.attributes = attributes;
        this.allowedOperations = allowedOperations;
        this.createdDate = createdDate;
        this.updatedDate = updatedDate;
    }

    /**
     * Enum values become their name() strings so templates compare plain text, for example an
     * operation set of names rather than enum constants.
     */
    public static DirectoryDto from(Directory directory) {
        if (directory != null) {
            return new DirectoryDto(directory.getId(), directory.getName(), directory.isActive(),
                    directory.getDescription(), directory.getType().name(),
                    new HashMap<>(directory.getAttributes()),
                    directory.getAllowedOperations().stream().map(Enum::name).collect(Collectors.toSet()),
                    directory.getCreatedDate(), directory.getUpdatedDate());
        }
        return null;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public boolean isActive() {
        return active;
    }

    public String getType() {
        return type;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public Set<String> getAllowedOperations() {
        return allowedOperations;
    }

    public Date getCreatedDate() {
        // A new Date is returned so a caller changing it cannot alter the stored value.
        return Date.from(createdDate.toInstant());
    }

    public String getFormattedCreatedDate() {
        // SimpleDateFormat is not thread-safe, so a new one is made on each call; it formats in
        // the JVM default time zone.
        return new SimpleDateFormat("yyyy-MM-dd").format(createdDate);
    }

    public Date getUpdatedDate() {
        return Date.from(updatedDate.toInstant());
    }

    public String getFormattedUpdatedDate() {
        return new SimpleDateFormat("yyyy-MM-dd").format(updatedDate);
    }

    public static List<DirectoryDto> getVelocityCompatibleUserDirectories(List<Directory> directories) {
        // A null directory in the input becomes a null entry, keeping the list the same length and
        // order.
        return directories.stream().map(DirectoryDto::from).collect(Collectors.toList());
    }
}
