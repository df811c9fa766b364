// Stand-in of the platform's internationalisation service (stubs only): the enabled languages of the request context.
package kd.bos.inte.api;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;

public class InMemoryInteService implements IInteService {

    @Override
    public List<EnabledLang> getEnabledLang() {
        List<EnabledLang> result = new ArrayList<>();
        for (String number : RequestContext.get().getEnabledLangs()) {
            result.add(new EnabledLang(number));
        }
        return result;
    }
}
