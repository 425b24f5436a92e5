// Stand-in for the OneDrive file picker SDK (not served on Maven Central; OneDrive can't be had
// here): the kind of link the picker hands back.
package com.microsoft.onedrivesdk.picker;

public enum LinkType { DownloadLink }
