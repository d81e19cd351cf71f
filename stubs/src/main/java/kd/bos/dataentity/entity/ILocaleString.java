// Stand-in of the host platform, written from how this project calls it.
package kd.bos.dataentity.entity;

/** A text in the user's language; here one text, given back by toString. */
public interface ILocaleString {
}
