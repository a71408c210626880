// Stand-in of the host platform API: one row of a DataSet, by selected field.
package kd.bos.algo;

import java.util.Date;

public interface Row {
    Object get(String field);

    long getLong(String field);

    Date getDate(String field);
}
