// Stand-in for the OneDrive SDK for Android (not served): the members this program calls, working
// on a local folder instead of the OneDrive service.
package com.onedrive.sdk.core;

import com.onedrive.sdk.authentication.ADALAuthenticator;
import com.onedrive.sdk.authentication.MSAAuthenticator;
import com.onedrive.sdk.concurrency.IExecutors;
import com.onedrive.sdk.http.IHttpProvider;
import com.onedrive.sdk.logger.ILogger;
import com.onedrive.sdk.logger.LoggerLevel;

public class DefaultClientConfig implements IClientConfig {
    private final ILogger logger = new ILogger() {
        @Override
        public void setLoggingLevel(LoggerLevel level) {
        }
    };
    private final IExecutors executors = new IExecutors() {
    };
    private final IHttpProvider httpProvider = new IHttpProvider() {
    };

    public static IClientConfig createWithAuthenticators(MSAAuthenticator msa, ADALAuthenticator adal) {
        return new DefaultClientConfig();
    }

    @Override
    public ILogger getLogger() {
        return logger;
    }

    @Override
    public IExecutors getExecutors() {
        return executors;
    }

    @Override
    public IHttpProvider getHttpProvider() {
        return httpProvider;
    }
}
