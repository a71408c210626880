// Stand-in of the host platform API: the rows of a query entity, read once.
package kd.bos.algo;

public interface DataSet {
    boolean hasNext();

    Row next();

    void close();
}
