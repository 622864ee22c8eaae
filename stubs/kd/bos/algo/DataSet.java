/*
 * Stand-in for the platform's data set: the rows of one query, read at once. A left join is run by
 * the database over the two data sets' queries.
 */
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class DataSet implements Iterable<Row>, AutoCloseable {

    private final DBRoute route;
    private final String sql;
    private final List<Row> rows;

    public DataSet(DBRoute route, String sql, List<Row> rows) {
        this.route = route;
        this.sql = sql;
        this.rows = rows;
    }

    @Override
    public Iterator<Row> iterator() {
        return rows.iterator();
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    /**
     * This copy shares the same row list, which can be iterated any number of times; the
     * platform's data set can be iterated only once, and copy() gives another one that can.
     */
    public DataSet copy() {
        return new DataSet(route, sql, rows);
    }

    public int count(String field, boolean distinct) {
        Stream<Object> values = rows.stream().map(row -> row.get(field)).filter(Objects::nonNull);
        return (int) (distinct ? values.distinct() : values).count();
    }

    public JoinDataSet leftJoin(DataSet right) {
        return new JoinDataSet(this, right);
    }

    @Override
    public void close() {
    }

    /**
     * The left join being built; finish() runs it.
     */
    public static class JoinDataSet {

        private final DataSet left;
        private final DataSet right;
        private String leftField;
        private String rightField;
        private String[] selectFields;

        JoinDataSet(DataSet left, DataSet right) {
            this.left = left;
            this.right = right;
        }

        public JoinDataSet on(String leftField, String rightField) {
            this.leftField = leftField;
            this.rightField = rightField;
            return this;
        }

        public JoinDataSet select(String[] selectFields) {
            this.selectFields = selectFields;
            return this;
        }

        public DataSet finish() {
            String joinSql = "SELECT " + String.join(", ", selectFields) + " FROM (" + left.sql + ") l LEFT JOIN ("
                    + right.sql + ") r ON l." + leftField + " = r." + rightField;
            return DB.queryDataSet("join", left.route, joinSql);
        }
    }
}
