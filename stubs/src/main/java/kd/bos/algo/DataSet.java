// Stand-in of the platform's query result set: the rows of a raw-SQL query, read once into memory, iterated as Row.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class DataSet implements Iterable<Row>, AutoCloseable {

    private final List<String> columns;
    private final List<Row> rows;

    /** Stubs only: a data set over the given column names and row values (each array in column order). */
    public DataSet(List<String> columns, List<Object[]> values) {
        this.columns = Collections.unmodifiableList(new ArrayList<>(columns));
        this.rows = new ArrayList<>(values.size());
        for (Object[] v : values) {
            rows.add(new Row(this.columns, v));
        }
    }

    @Override
    public Iterator<Row> iterator() {
        return Collections.unmodifiableList(rows).iterator();
    }

    /** Stubs only: the column labels, as the query named them. */
    public List<String> getColumnNames() {
        return columns;
    }

    @Override
    public void close() {
        // nothing held open
    }
}
