// Stand-in of the host platform, written from how this project calls it.
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

/** The parameters of a form to show; the stand-in shows no forms. */
public class FormShowParameter {

    private final Map<String, Object> params;
    private String appId;

    public FormShowParameter(Map<String, Object> params) {
        this.params = new HashMap<>(params);
    }

    public static FormShowParameter createFormShowParameter(Map<String, Object> params) {
        return new FormShowParameter(params);
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
