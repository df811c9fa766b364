// Stand-in of the platform's internationalisation service (registered through ServiceFactory by the start or a test).
package kd.bos.inte.api;

import java.util.List;

public interface IInteService {
    List<EnabledLang> getEnabledLang();
}
