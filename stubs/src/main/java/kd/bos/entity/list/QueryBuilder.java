// Stand-in of the platform's list query: its filters, paging window and order.
package kd.bos.entity.list;

import kd.bos.orm.query.QFilter;

public class QueryBuilder {
    private QFilter[] filters = new QFilter[0];
    private int start;
    private int limit;
    private String orderBys;

    public QFilter[] getFilters() { return filters; }
    public void setFilters(QFilter[] filters) { this.filters = filters; }
    public int getStart() { return start; }
    public void setStart(int start) { this.start = start; }
    public int getLimit() { return limit; }
    public void setLimit(int limit) { this.limit = limit; }
    public String getOrderBys() { return orderBys; }
    public void setOrderBys(String orderBys) { this.orderBys = orderBys; }
}
