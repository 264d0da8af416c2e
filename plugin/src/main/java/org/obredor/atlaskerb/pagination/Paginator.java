/*
 * Turns an element count and the "rowsPerPage" and "currentPage" request parameters into a map for
 * a paging view: page size, page count, current page, the element range shown, previous and next
 * pages, and which page numbers and ellipses to draw. The list overload calls the count overload,
 * then stores the current page's slice of the list in the same map. The two fields are set only at
 * construction and are only read afterwards.
 */
package org.obredor.atlaskerb.pagination;

import com.obtetro.servlet.http.HttpServletRequestFacade;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Paginator<T> {

    /**
     * Page sizes a request may choose; 10000 is treated below as showing every element on one
     * page.
     */
    private List<Integer> rowsPerPageOptions = Arrays.asList(10, 20, 50, 100, 10000);
    private int defaultRowsPerPage = 20;

    public Paginator() {
    }

    public Paginator(int defaultRowsPerPage, List<Integer> rowsPerPageOptions) {
        this.defaultRowsPerPage = defaultRowsPerPage;
        this.rowsPerPageOptions = rowsPerPageOptions;
    }

    public Map<String, Object> handlePagination(HttpServletRequestFacade req, List<T> filteredElements) {
        Map<String, Object> model = handlePagination(req, filteredElements.size());
        // The offset is removed so the returned map holds only the slice, not the raw index.
        // subList's end is exclusive, so 45 elements at 20 per page give subList(40, 45) on page
        // 3.
        int offset = (Integer) model.remove("offset"); // fjerner offset fra model
        int endElement = (Integer) model.get("endElement");
        model.put("filteredElements", filteredElements.subList(offset, endElement));
        return model;
    }

    public Map<String, Object> handlePagination(HttpServletRequestFacade req, int numberOfElements) {

        Map<String, Object> model = new HashMap<>();
        model.put("numberOfElements", numberOfElements);


        int rowsPerPage;
        // A value not in rowsPerPageOptions falls back to the default; a non-numeric value makes
        // Integer.parseInt throw NumberFormatException.
        if (req.getParameter("rowsPerPage") != null && rowsPerPageOptions.contains(Integer.parseInt(req.getParameter("rowsPerPage")))) {
            int parsedRowsPerPage = Integer.parseInt(req.getParameter("rowsPerPage"));
            if (parsedRowsPerPage == 10000) {
                // One page holds all elements; an empty list still gets 1, so the division below
                // never divides by zero.
                rowsPerPage = numberOfElements == 0 ? 1 : numberOfElements;
            } else {
                rowsPerPage = parsedRowsPerPage;
            }
        } else {
            rowsPerPage = defaultRowsPerPage;
        }
        model.put("rowsPerPage", rowsPerPage);

        // Ceiling division: 45 elements at 20 per page give 2 + 1 = 3 pages. 0 elements give 0
        // pages, yet currentPage still becomes 1, with startElement 1 and endElement 0.
        int numberOfPages = numberOfElements / rowsPerPage + (numberOfElements % rowsPerPage > 0 ? 1 : 0);
        model.put("numberOfPages", numberOfPages);

        int currentPage;
        String currentPageStr = req.getParameter("currentPage");
        // A missing page number, or one outside 1 to numberOfPages, falls back to page 1.
        if (currentPageStr != null && Integer.parseInt(currentPageStr) >= 1 && Integer.parseInt(currentPageStr) <= numberOfPages) {
            currentPage = Integer.parseInt(currentPageStr);
        } else {
            currentPage = 1;
        }
        model.put("currentPage", currentPage);

        // Page 3 at 20 per page starts at 40 and ends at min(60, 45) = 45, shown as elements 41 to
        // 45.
        int startToken = (currentPage - 1) * rowsPerPage;
        int endToken = Math.min(startToken + rowsPerPage, numberOfElements);

        model.put("offset", startToken);
        model.put("startElement", startToken + 1);
        model.put("endElement", endToken);

        model.put("showPagination", numberOfPages > 1);

        // start and end bound a run of page numbers. With fewer than seven pages no ellipses are
        // needed; 5 pages give 2 to 4.
        if (numberOfPages < 7) {
            model.put("showFirstTruncate", false);
            model.put("showLastTruncate", false);
            if (numberOfPages > 3) {
                model.put("start", 2);
                model.put("end", numberOfPages - 1);
            }
            // display 1 2 3
            else if (numberOfPages == 3) {
                model.put("start", 2);
                model.put("end", numberOfPages - 1);
                model.put("showNumber2", true);
            }
            else {
                model.put("start", 1);
                model.put("end", 1);
            }

        } else if (currentPage - 3 <= 1) {
            model.put("showFirstTruncate", false);
            model.put("showLastTruncate", true);
            model.put("start", 2);
            model.put("end", 5);
        } else if (currentPage + 3 >= numberOfPages) {
            model.put("showFirstTruncate", true);
            model.put("showLastTruncate", false);
            model.put("start", numberOfPages - 4);
            model.put("end", numberOfPages - 1);
        } else {
            model.put("showFirstTruncate", true);
            model.put("showLastTruncate", true);
            model.put("start", currentPage - 1);
            model.put("end", currentPage + 1);
        }

        // previousPage and nextPage are left out of the map on the first and last page.
        if (currentPage - 1 > 0) {
            model.put("previousPage", currentPage - 1);
        }
        if (currentPage + 1 <= numberOfPages) {
            model.put("nextPage", currentPage + 1);
        }

        return model;
    }

}
