package app.core.util;

/**
 * A table of equally long columns, each a Base64 block of values, written in the report's tag form:
 * name{rows#preRows#postRows|column#unit#type#data|...}.
 */
public class ResultTable {
    private final String name;
    private final int rows;
    private final int preRows;
    private final int postRows;
    private final StringBuilder columns = new StringBuilder();

    public ResultTable(String name, int rows, int preRows, int postRows) {
        this.name = name;
        this.rows = rows;
        this.preRows = preRows;
        this.postRows = postRows;
    }

    public void addColumn(String name, String unit, String type, String base64Data) {
        columns.append("|").append(name).append("#").append(unit).append("#").append(type).append("#").append(base64Data);
    }

    public void appendTo(StringBuilder result) {
        result.append(name).append("{").append(rows).append("#").append(preRows).append("#").append(postRows);
        result.append(columns).append("}");
    }
}
