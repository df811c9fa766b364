/*
 * Compares multi-language strings one language at a time over the platform's enabled languages,
 * which init loads once per instance from IInteService. Every public method calls init first. The
 * package-level isEmpty(ILocaleString) and doCompare methods read enabledLangList without calling
 * init, so init must already have run. Two empty strings count as equal, and a single empty one
 * does not. errorNumber keeps the language of the last any-match hit, and isCompareEmpty decides
 * whether empty texts may match.
 */
package kd.hr.haos.business.service.projectgroup.service;

import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.api.IInteService;
import kd.bos.service.ServiceFactory;
import kd.hr.hbp.common.util.HRStringUtils;

public class LocaleStringComparator {

    /**
     * Null until init runs; after that it is kept for the life of the instance.
     */
    List<EnabledLang> enabledLangList;
    /**
     * Set only when doCompareAnyMatch finds a hit and never cleared, so after a false result it
     * still holds the language of an earlier hit.
     */
    String errorNumber;
    ILocaleString emptyLocaleString;
    boolean isCompareEmpty = false;

    /**
     * LocaleString是否等于
     *
     * @param localeStringA
     * @param localeStringB
     * @return boolean 有任意一个语言相等，返回true//改变任意一个参数顺序，结果都一样
     */
    public boolean compareAnyMatch(ILocaleString localeStringA, ILocaleString localeStringB) {
        init();
        //均为空，返回true
        boolean isAEmpty = isEmpty(localeStringA);
        boolean isBEmpty = isEmpty(localeStringB);
        if (isAEmpty && isBEmpty) {
            return true;
        }
        //一个为空，返回false
        if (isAEmpty || isBEmpty) {
            return false;
        }
        //两个都不为空，判断是否有对应语言相等
        return doCompareAnyMatch(localeStringA, localeStringB);
    }

    /**
     * LocaleString是否等于
     *
     * @param localeStringA
     * @param localeStringB
     * @return boolean 所有对应语言等，才返回true
     */
    public boolean compareAllMatch(ILocaleString localeStringA, ILocaleString localeStringB) {
        init();
        //均为空，返回true
        boolean isAEmpty = isEmpty(localeStringA);
        boolean isBEmpty = isEmpty(localeStringB);
        if (isAEmpty && isBEmpty) {
            return true;
        }
        //一个为空,一个不为空，返回false
        if (isAEmpty || isBEmpty) {
            return false;
        }
        //两个都不为空，判断是否都对应
        return doCompareAllMatch(localeStringA, localeStringB);
    }

    /**
     * 是否为空
     *
     * @param localeString
     * @return boolean
     */
    public boolean isBizEmpty(ILocaleString localeString) {
        init();
        // The null check is needed because isEmpty(ILocaleString) calls getItem on its argument.
        if (localeString == null) {
            return true;
        } else {
            return isEmpty(localeString);
        }
    }

    private boolean doCompareAllMatch(final ILocaleString localeStringA, final ILocaleString localeStringB) {

        // Returns false at the first enabled language whose texts differ under
        // HRStringUtils.equals.
        for (EnabledLang enabledLang : enabledLangList) {
            if (!equals((String) localeStringA.getItem(enabledLang.getNumber()), (String) localeStringB.getItem(enabledLang.getNumber()))) {
                return false;
            }
        }
        return true;
    }

    boolean doCompareAnyMatch(ILocaleString localeStringA, ILocaleString localeStringB) {

        for (EnabledLang enabledLang : enabledLangList) {
            String number = enabledLang.getNumber();
            // With isCompareEmpty on, the raw texts go straight to equals, so empty texts can
            // produce a match. Otherwise both texts must be non-empty and equal.
            if (isCompareEmpty) {
                //比较
                if (equals((String) localeStringA.getItem(number), (String) localeStringB.getItem(number))) {
                    errorNumber = number;
                    return true;
                }
            } else {
                //不比较空
                String itemA = (String) localeStringA.getItem(number);
                String itemB = (String) localeStringB.getItem(number);
                // Example: A has zh "X" and en empty, B has zh "Y" and en empty. zh differs and en
                // is skipped as empty, so the result is false.
                if (!isEmpty(itemA) && !isEmpty(itemB) && itemA.equals(itemB)) {
                    errorNumber = number;
                    return true;
                }
            }
        }
        return false;
    }

    void init() {
        if (enabledLangList == null) {
            IInteService service = ServiceFactory.getService(IInteService.class);
            enabledLangList = service.getEnabledLang();
        }
    }

    /**
     * Built once with an empty text for every enabled language, then cached; every call returns
     * the same shared instance.
     */
    ILocaleString getEmptyLocaleString() {
        init();
        if (emptyLocaleString == null) {
            LocaleString localeString = new LocaleString("");
            for (EnabledLang enabledLang : enabledLangList) {
                localeString.setItem(enabledLang.getNumber(), "");
            }
            emptyLocaleString = localeString;
        }
        return emptyLocaleString;
    }

    /**
     * Only enabled languages are checked, so a string that holds text only in a language that is
     * not enabled counts as empty.
     */
    boolean isEmpty(ILocaleString localeString) {

        for (EnabledLang enabledLang : enabledLangList) {
            if (!isEmpty((String) localeString.getItem(enabledLang.getNumber()))) {
                return false;
            }
        }
        return true;
    }

    boolean isEmpty(String str) {
        return HRStringUtils.isEmpty(str);
    }


    boolean equals(String strA, String strB) {
        return HRStringUtils.equals(strA, strB);
    }

    /**
     * 匹配到相同值的语言
     *
     * @return java.lang.string
     */
    public String getErrorNumber() {
        return errorNumber;
    }

    /**
     * 设置比较空 默认false
     *
     * @param compareEmpty compareEmpty {@link Boolean}
     */
    public void setCompareEmpty(boolean compareEmpty) {
        this.isCompareEmpty = compareEmpty;
    }

    /**
     * 获取所有启用的语言
     *
     * @return java.util.List<kd.bos.inte.api.EnabledLang>
     */
    public List<EnabledLang> getEnabledLangList() {
        init();
        return this.enabledLangList;
    }

}
