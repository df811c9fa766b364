// Stand-in of the platform's internationalisation service (stubs only): the enabled languages are the current language.
package kd.bos.inte.api;

import java.util.Collections;
import java.util.List;

import kd.bos.lang.Lang;

public class InMemoryInteService implements IInteService {

    @Override
    public List<EnabledLang> getEnabledLang() {
        return Collections.singletonList(new EnabledLang(Lang.get().name()));
    }
}
