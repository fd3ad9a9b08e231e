// Stand-in for the Microsoft Authentication Library (MSAL, not served): the members this program
// calls. Sign-in signs in one local account; no Microsoft service is contacted.
package com.microsoft.identity.client;

public interface IAccount {
    String getAuthority();

    String getUsername();
}
