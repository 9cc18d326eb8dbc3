// Stand-in for the host platform's data set.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * 数据集：内存中的行，读一行即消耗一行；{@link #copy()} 给出剩余行的独立副本。
 */
public class DataSet implements Iterable<Row>, AutoCloseable {

    private final RowMeta rowMeta;

    private final List<Object[]> rows;

    private int cursor;

    public DataSet(RowMeta rowMeta, List<Object[]> rows) {
        this.rowMeta = rowMeta;
        this.rows = rows;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public boolean hasNext() {
        return cursor < rows.size();
    }

    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new Row(rowMeta, rows.get(cursor++));
    }

    /**
     * 遍历剩余的行，遍历即消耗。
     */
    @Override
    public Iterator<Row> iterator() {
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return DataSet.this.hasNext();
            }

            @Override
            public Row next() {
                return DataSet.this.next();
            }
        };
    }

    /**
     * 剩余的行的副本，读副本不消耗本数据集。
     */
    public DataSet copy() {
        return new DataSet(rowMeta, new ArrayList<>(rows.subList(cursor, rows.size())));
    }

    /**
     * 是否没有剩余的行。
     */
    public boolean isEmpty() {
        return !hasNext();
    }

    @Override
    public void close() {
        cursor = rows.size();
    }
}
