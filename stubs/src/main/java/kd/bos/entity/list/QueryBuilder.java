// Stand-in of the platform's list query: its filters, paging window and order.
package kd.bos.entity.list;

import kd.bos.orm.query.QFilter;

public class QueryBuilder {
    private QFilter[] filters = new QFilter[0];
    private int start;
    private int limit;

    public QFilter[] getFilters() { return filters; }
    public void setFilters(QFilter[] filters) { this.filters = filters; }
    public int getStart() { return start; }
    public int getLimit() { return limit; }
}
