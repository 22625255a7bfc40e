// Stand-in for AndroidOpenSourceLicenseDisplay (com.tylerjroach.licensedisplaylibrary) written for
// this project (called members only).
package com.tylerjroach.licensedisplaylibrary.model;

/** One library: its name, its link, the asset file with its licence text and its copyright line. */
public class Library {
    final String name;
    final String link;
    final String licenseAssetFileName;
    final String copyrightNotice;

    public Library(String name, String link, String licenseAssetFileName, String copyrightNotice) {
        this.name = name;
        this.link = link;
        this.licenseAssetFileName = licenseAssetFileName;
        this.copyrightNotice = copyrightNotice;
    }

    public Library(String name, String link, String licenseAssetFileName) {
        this(name, link, licenseAssetFileName, null);
    }
}
