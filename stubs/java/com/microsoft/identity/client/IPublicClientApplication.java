// Stand-in for the Microsoft Authentication Library (MSAL, not served): the members this program
// calls. Sign-in signs in one local account; no Microsoft service is contacted.
package com.microsoft.identity.client;

import com.microsoft.identity.client.exception.MsalException;

public interface IPublicClientApplication {
    interface ISingleAccountApplicationCreatedListener {
        void onCreated(ISingleAccountPublicClientApplication application);

        void onError(MsalException exception);
    }
}
