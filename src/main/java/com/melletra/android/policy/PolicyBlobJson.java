/*
 * Holds a policy as a raw string. isSameAs needs exact string equality, so whitespace-only
 * differences count as a new policy.
 */
package com.melletra.android.policy;

public class PolicyBlobJson implements IPolicyProvider.Blob {
    private String mRawJson;

    PolicyBlobJson(String jsonString) {
        mRawJson = jsonString;
    }

    public byte[] asBytes() {
        // Uses the platform default charset.
        return asString().getBytes();
    }

    public String asString() {
        return mRawJson;
    }

    public String getRawString() {
        return asString();
    }

    public boolean isSameAs(IPolicyProvider.Blob blob) {
        return mRawJson.equals(blob.asString());
    }

    public void setRawData(String jsonData) {
        mRawJson = jsonData;
    }
}
