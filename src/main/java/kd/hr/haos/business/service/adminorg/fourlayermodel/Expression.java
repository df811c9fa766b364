package kd.hr.haos.business.service.adminorg.fourlayermodel;

/**
 * The facts a {@link Rule} is evaluated against.
 */
public interface Expression {
}
