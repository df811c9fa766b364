// Stand-in of the platform's transaction entry: hands out TXHandle objects that run their body as is.
package kd.bos.db.tx;

public class TX {

    public static TXHandle required() {
        return new TXHandle();
    }

    /**
     * In this stub requiresNew gives the same do-nothing handle as required, unlike the platform,
     * where requiresNew runs its body in a transaction of its own apart from any outer one.
     */
    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
