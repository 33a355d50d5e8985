// Stand-in for the platform: a localized text.
package kd.bos.dataentity.entity;

public interface ILocaleString {
    String getLocaleValue();
}
