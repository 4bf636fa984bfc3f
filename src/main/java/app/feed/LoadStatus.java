/*
 * Describes the result of an info lookup: shared constants mark missing, loading and error, while
 * a loaded result has a null name and carries its text in detail.
 */
package app.feed;

public class LoadStatus {

    public static LoadStatus MISSING = new LoadStatus("missing");

    public static LoadStatus LOADING = new LoadStatus("loading");

    public static LoadStatus ERROR = new LoadStatus("error");

    private final String name;

    private String detail;

    LoadStatus(String name, String detail) {
        this.name = name;
        this.detail = detail;
    }

    LoadStatus(String name) {
        this.name = name;
    }

    public String getDetail() {
        return detail;
    }

    public String getName() {
        return name;
    }
}
