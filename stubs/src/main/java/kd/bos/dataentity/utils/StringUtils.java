// Stand-in of the host platform, written from how this project calls it.
package kd.bos.dataentity.utils;

public class StringUtils extends org.apache.commons.lang3.StringUtils {
}
