// Stand-in of the platform's language of the current request.
package kd.bos.lang;

import kd.bos.context.RequestContext;

public enum Lang {
    zh_CN, en_US;

    public static Lang get() {
        return RequestContext.get().getLang();
    }
}
