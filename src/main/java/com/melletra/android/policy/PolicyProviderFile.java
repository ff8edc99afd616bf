package com.melletra.android.policy;

import com.melletra.commons.file.FileContent;

import java.io.File;
import java.io.IOException;

public class PolicyProviderFile implements IPolicyProvider {

    private static final String POLICY_FILE = "melletra.map.json";
    private File mPolicyFile;

    /**
     * The policy file is melletra.map.json inside the given directory. It is read again on every
     * request, not cached.
     */
    PolicyProviderFile(File contextDirPath)
    {
        mPolicyFile = new File(contextDirPath, POLICY_FILE);
    }

    @Override
    public Blob requestPolicyBlob() throws PolicyNotFoundException {

        try {
            String policyJson = FileContent.readFileToString(mPolicyFile.getAbsolutePath());
            return new PolicyBlobJson(policyJson);

        } catch(IOException e) {
            throw new PolicyNotFoundException("Policy file not present");
        }

    }

}
