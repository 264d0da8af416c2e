package org.obredor.atlaskerb.pagination;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Builds the view model for one page of a list, plus the values a template needs to draw page
 * numbers, truncation marks and previous/next links.
 */
public class Paginater<T> {

    private List<Integer> rowsPerPageOptions = Arrays.asList(10, 20, 50, 100, 10000);
    private int defaultRowsPerPage = 20;

    public Paginater() {
    }

    public Paginater(int defaultRowsPerPage, List<Integer> rowsPerPageOptions) {
        this.defaultRowsPerPage = defaultRowsPerPage;
        this.rowsPerPageOptions = rowsPerPageOptions;
    }

    public Map<String, Object> handlePagination(HttpServletRequest req, List<T> filteredElements) {
        Map<String, Object> model = new HashMap<>();

        /**
         * 1. numberOfElements -> datasize
         * 2. rowsPerPage -> how many rows we want to display per page
         * 3. numberOfPages -> (number of elements / rowsPerPage), rounded up
         * 4. currentPage -> currentPage number
         * 5. startToken -> 0 based lower limit index of filteredElements list
         * 6. endToken -> 0 based upper limit index of filteredElements list
         * 7. startElement -> startToken + 1
         * 8. endElement -> minimum between ( numberOfElements , (startToken + rowsPerPage) )
         * 9. showPagination -> is numberOfPages >= 2
         *
         *
         * if ( numberOfPages < 7 ) {
         *           showFirstTruncate: false
         *           showLastTruncate: false
         *
         *      if ( numberOfPages >= 3 )
         *           then show start number -> 2 and end -> numberOfPages - 1
         *      else
         *           start -> 1 and end -> 1
         *      }
         *
         *      } else if ( currentPage - 3 <=1) {
         *           showFirstTruncate: false
         *           showLastTruncate: true
         *           start: 2
         *           end: 5
         *      }
         *
         *   else if ( currentPage + 3 >= numberOfPages ) {
         *           showFirstTruncate: true
         *           showLastTruncate: false
         *           start: numberOfPages - 4
         *           end: numberOfPages -1
         *      }
         *
         *      else {
         *           showFirstTruncate: true
         *           showLastTruncate: true
         *           start: currentPage - 1
         *           end: currentPage +1
         *      }
         *
         * 11. nextPage -> "if (currentPage + 1 <= numberOfPage) { show nextPage }"
         * 12. previousPage -> "if( currentPage - 1 > 0) { show previous page }"
         */
        int numberOfElements = filteredElements.size(); // 1
        model.put("numberOfElements",numberOfElements);
        int rowsPerPage = defaultRowsPerPage;
        // A rowsPerPage value is only used if it is one of the configured options; otherwise the
        // default applies. A non-numeric value throws NumberFormatException out of this method.
        if (req.getParameter("rowsPerPage") != null && rowsPerPageOptions.contains(Integer.parseInt(req.getParameter("rowsPerPage")))) {
            rowsPerPage = Integer.parseInt(req.getParameter("rowsPerPage"));
            // 10000 is the "show all" option. It becomes the element count so everything fits on
            // one page. The max with 1 keeps the divisor below nonzero when the list is empty.
            if (rowsPerPage == 10000) {
                // show all option
                rowsPerPage = Math.max(numberOfElements, 1);
            }
        }
        model.put("rowsPerPage", rowsPerPage);
        // Ceiling division: 45 elements at 20 rows gives 2 + 1 = 3 pages. An empty list gives 0
        // pages.
        int numberOfPages = numberOfElements / rowsPerPage + (numberOfElements % rowsPerPage > 0 ? 1 : 0);
        model.put("numberOfPages", numberOfPages);
        int currentPage = 1;
        String currentPageStr = req.getParameter("currentPage");
        // A requested page below 1 or beyond the last falls back to page 1. With 0 pages this always happens,
        // giving an empty sublist.
        if (currentPageStr != null && Integer.parseInt(currentPageStr) <= numberOfPages && Integer.parseInt(currentPageStr) >= 1) {
            currentPage = Integer.parseInt(currentPageStr);
        }
        model.put("currentPage", currentPage);
        // Page 3 at 20 rows over 45 elements: startToken 40, endToken min(60, 45) = 45, shown as
        // elements 41 to 45.
        int startToken = (currentPage - 1) * rowsPerPage;
        int endToken = Math.min(startToken + rowsPerPage,numberOfElements);
        model.put("filteredElements",filteredElements.subList(startToken,endToken));
        // On an empty list this yields startElement 1 and endElement 0.
        model.put("startElement", startToken + 1);
        model.put("endElement", endToken);

        model.put("showPagination", numberOfPages > 1);
        //now handle the numbers
        //if page count is less than 7
        if (numberOfPages < 7) {
            model.put("showFirstTruncate", false);
            model.put("showLastTruncate", false);

            //if there are more than 3 pages, show the numbers from 2 to numberOfPages - 1
            if (numberOfPages > 3) {
                model.put("start", 2);
                model.put("end", numberOfPages - 1);
            }
            //if there are 3 pages, there is no need to truncate something, just go fromNumber 2 to numberOfPages -1
            //which will print "1 2 3"
            else if (numberOfPages == 3) {
                model.put("start", 2);
                model.put("end", numberOfPages - 1);
                // showNumber2 is set only in the three-page case.
                model.put("showNumber2", true);
            }
            //if there are at most two pages, no middle numbers are displayed
            else {
                model.put("start", 1);
                model.put("end", 1);
            }
        }
        //if there are 7 or more pages then display the pages adaptively
        else {
            //check how much number spaces are filled towards the leftside of the current page
            if (((currentPage - 3) <= 1)) {
                model.put("showFirstTruncate", false);
                model.put("showLastTruncate", true);
                model.put("start", 2);
                model.put("end", 5);
            }
            //if the current page is close to the last page, then truncate the leftside.
            else if ((currentPage + 3) >= numberOfPages) {
                model.put("showFirstTruncate", true);
                model.put("showLastTruncate", false);
                // With 10 pages and current page 8, the window is 6..9.
                model.put("start", numberOfPages - 4);
                model.put("end", numberOfPages - 1);
            }
            //if there are enough spaces for both sides, then print both sides truncate.
            else {
                model.put("showFirstTruncate", true);
                model.put("showLastTruncate", true);
                // With 12 pages and current page 6, the window is 5..7, one on each side of the
                // current page.
                model.put("start", currentPage - 1);
                model.put("end", currentPage + 1);
            }
        }
        //nextPage-previousPage logic
        if ( currentPage - 1 > 0 ) {
          model.put("previousPage",currentPage -1);
        }
        if ( currentPage + 1 <= numberOfPages) {
            model.put("nextPage", currentPage + 1);
        }
        return model;
    }
}
