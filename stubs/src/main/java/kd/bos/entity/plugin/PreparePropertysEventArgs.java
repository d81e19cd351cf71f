// Stand-in of the host platform, written from how this project calls it.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

/** The fields a plug-in asks for; the stand-in loads whole records whatever it asks. */
public class PreparePropertysEventArgs {

    private final List<String> fieldKeys = new ArrayList<>();

    public List<String> getFieldKeys() {
        return fieldKeys;
    }
}
