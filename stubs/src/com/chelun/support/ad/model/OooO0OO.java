// Stand-in for the Chelun ad SDK's ad model: the fields that the task module reads.
package com.chelun.support.ad.model;

public class OooO0OO {
    public String adCompany;
    public String adName;
    public String adBundle;
    public String adIcon;
    public String adVersion;
    public String adDesc;
    public String adDownloadUrl;
    public String adSourceType;
    public String adFormType;
    /** Where the SDK keeps the ad's downloaded APK, if it has one. */
    public String savePath;
}
