// Stand-in of the platform's ISV service: the current developer (ISV) is set by the start or a test.
package kd.bos.isv;

public class ISVService {
    private static volatile ISVInfo current = new ISVInfo(null);

    public static ISVInfo getISVInfo() {
        return current;
    }

    /** Sets the current ISV id (start/tests). */
    public static void setCurrentIsv(String id) {
        current = new ISVInfo(id);
    }
}
