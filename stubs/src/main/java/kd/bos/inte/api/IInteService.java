// Stand-in of the platform's internationalisation service (ServiceFactory hands out InMemoryInteService).
package kd.bos.inte.api;

import java.util.List;

public interface IInteService {
    List<EnabledLang> getEnabledLang();
}
