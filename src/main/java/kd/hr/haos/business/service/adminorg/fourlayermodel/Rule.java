package kd.hr.haos.business.service.adminorg.fourlayermodel;

/**
 * A rule of the rule engine: applies when evaluate is true, and then yields the result of execute.
 */
public interface Rule<T> {

    boolean evaluate(Expression expression);

    /**
     * Call this only after evaluate returned true for the same expression.
     */
    T execute(Expression expression);
}
