// Stand-in for com.mediakind.neptune.cloudstorage.client.azure.model.AzureBlobTokenProperties (MediaKind Neptune
// cloud-storage client, not on any registry): what a generated SAS token grants: its permissions and how long it
// lasts.
package com.mediakind.neptune.cloudstorage.client.azure.model;

public class AzureBlobTokenProperties {

    /** Azure permission letters, e.g. "r" (read), "rw", "racwd". */
    private String permissions = "r";
    /** Minutes from now until the token expires. */
    private int expiryMinutes = 60;

    public AzureBlobTokenProperties() {
    }

    public AzureBlobTokenProperties(String permissions, int expiryMinutes) {
        this.permissions = permissions;
        this.expiryMinutes = expiryMinutes;
    }

    public String getPermissions() {
        return permissions;
    }

    public void setPermissions(String permissions) {
        this.permissions = permissions;
    }

    public int getExpiryMinutes() {
        return expiryMinutes;
    }

    public void setExpiryMinutes(int expiryMinutes) {
        this.expiryMinutes = expiryMinutes;
    }
}
