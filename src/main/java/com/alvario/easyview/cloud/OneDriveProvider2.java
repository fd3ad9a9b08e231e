/*
 * Connects the app to a OneDrive business account and then lists, fetches, sends, renames and
 * deletes drive items by their item id. notifyConnected first reuses a client already published in
 * clientRef; otherwise it creates an MSAL single-account app, whose callbacks sign in, get a token
 * silently on a background thread, and build a OneDrive SDK client in initOneDriveClient. When a
 * client is ready, the shared callback saves the business profile and reports CONNECT_OK; each
 * failure sets a busy flag to -99 and reports CONNECT_ERROR. Listings are stored as FileEntry
 * strings whose source part holds the item id, so later operations parse the id back out of the
 * path strings they are given.
 */
package com.alvario.easyview.cloud;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import app.catalog.AppUtils;
import app.catalog.FileEntry;
import app.catalog.FileExtensions;
import app.catalog.PermissionHelper;
import app.catalog.ServerProfile;
import app.catalog.ValueHolder;

import com.alvario.easyview.cloud.OneDriveHelper.ClientCallback;
import com.alvario.easyview.settings.AppSettings;
import com.alvario.easyview.settings.ImageStorage;
import com.alvario.easyview.settings.StoragePaths;
import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.IAccount;
import com.microsoft.identity.client.IAuthenticationResult;
import com.microsoft.identity.client.ICurrentAccountResult;
import com.microsoft.identity.client.IPublicClientApplication;
import com.microsoft.identity.client.ISingleAccountPublicClientApplication;
import com.microsoft.identity.client.PublicClientApplication;
import com.microsoft.identity.client.SilentAuthenticationCallback;
import com.microsoft.identity.client.exception.MsalException;
import com.onedrive.sdk.authentication.IAccountInfo;
import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.core.IClientConfig;
import com.onedrive.sdk.extensions.IItemCollectionRequestBuilder;
import com.onedrive.sdk.extensions.IOneDriveClient;
import com.onedrive.sdk.extensions.Item;
import com.onedrive.sdk.generated.IBaseItemCollectionRequestBuilder;
import com.onedrive.sdk.http.IBaseCollectionPage;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class OneDriveProvider2 extends FileSource {

  /**
   * Working copy of the client, refreshed from clientRef by most operations; shouldLogin logs out
   * through it and then sets it to null.
   */
  private IOneDriveClient client;
  /**
   * Created once by notifyConnected and reused; a ready client leads to success, which saves the
   * profile and reports CONNECT_OK.
   */
  private ICallback<Void> callback;
  /**
   * The one place a built client is published, written from SDK and MSAL callback threads;
   * getOneDriveClient reads it and shouldLogin clears it.
   */
  private final AtomicReference<IOneDriveClient> clientRef =
      new AtomicReference<>();

  /**
   * Null until the MSAL creation listener runs; signInAccount and getCurrentAccount2 return early
   * while it is null.
   */
  private ISingleAccountPublicClientApplication singleAccountApp;
  private IAccount currentAccount;
  private final PermissionHelper permissionHelper = null;

  /**
   * Plain concatenation with no separator added, so the profile name is joined straight onto
   * whatever resolvePath returns for the folder.
   */
  public void updateFolderPath(String folderPath) {
    String name = getConfig().getName();
    String relative = resolvePath(null, folderPath);
    rootDir = name + relative;
  }

  /**
   * Requested by every interactive signIn in this class; silent token calls use
   * OneDriveProvider.scopesFor(account) instead.
   */
  public static final String[] BIZ_SCOPES = new String[] {
      "Files.ReadWrite.All",
      "User.Read",
      "openid",
      "email",
      "profile"
  };

  public static final String[] PERSONAL_SCOPES = new String[] {
      "wl.offline_access",
      "onedrive.readwrite",
      "onedrive.appfolder"
  };

  /**
   * Fixes the source to the business protocol; the cache folder name comes from the suffix, giving
   * "easyview.ftp.cache.OneBiz".
   */
  public OneDriveProvider2() {
    sourceType = ServerProfile.Protocol.ONEDRIVE_BIZ;
    baseSuffix = "OneBiz";
    cacheDirName = "easyview.ftp.cache." + baseSuffix;
    getConfig().setProtocol(sourceType);
    dataBusy = 0;
  }

  @Override
  public void connectAccount(AppCompatActivity activity, ServerProfile.Protocol protocol) {
    super.connectAccount(activity, protocol);
  }

  /**
   * Writes the business protocol and the fixed login to the live config and saves a matching
   * profile; message 5009 goes out only when the save returns true, and any exception is dropped
   * so the connect callback still reports success.
   */
  private void initBizAccount(Context context) {
    try {
      getConfig().setProtocol(ServerProfile.Protocol.ONEDRIVE_BIZ);
      getConfig().setLogin("onebiz");
      ServerProfile profile = new ServerProfile();
      profile.setProtocol(ServerProfile.Protocol.ONEDRIVE_BIZ);
      profile.setLogin("onebiz");
      if (AppSettings.saveProfile(context, profile, true)) {
        AppUtils.sendMessage(handler, 5009);
      }
    } catch (Exception ignored) {
    }
  }

  /**
   * Returns before the app exists; the listener carries the flow on. The lock only covers starting
   * creation, not the callbacks that arrive later.
   */
  private synchronized void createSingleAccountApp(AppCompatActivity activity,
                                                   ICallback<Void> callback) {
    try {
      PublicClientApplication.createSingleAccountPublicClientApplication(
          activity,
          OneDriveProvider.getAuthConfigResId(),
          new IPublicClientApplication.ISingleAccountApplicationCreatedListener() {
            @Override
            public void onCreated(ISingleAccountPublicClientApplication application) {
              singleAccountApp = application;
              loadCurrentAccount();
              // signOutState is -1 until a sign-out callback sets it, so this extra sign-out runs
              // only when an earlier sign-out has already finished.
              if (signOutState >= 0) {
                signOutState = -1;
                shouldLogin(activity);
              }

              // Runs on its own thread because the chain below can call shouldLogin, which sleeps
              // while it polls, and blocking MSAL calls.
              new Thread(() -> acquireToken(activity)).start();
            }

            @Override
            public void onError(MsalException exception) {
              // When the error text names BrowserTabActivity, connecting falls back to the SDK's
              // own login; if that throws, the error path below still runs.
              if (exception.getMessage() != null && exception.getMessage()
                  .contains("BrowserTabActivity")) {
                try {
                  initOneDriveClient(activity, false);
                  return;
                } catch (Exception ignored) {
                }
              }

              // The -99 flag paired with CONNECT_ERROR is the failure marker used throughout this
              // class.
              cacheBusy = -99;
              sendStatus(OperationType.CONNECT_ERROR);
            }

            // With a cached account, a silent token is tried first and then an interactive signIn
            // with the business scopes. Without one, both stacks are signed out and sign-in starts
            // with no account.
            private void acquireToken(AppCompatActivity activity) {
              IAccount account = getCurrentAccount2(singleAccountApp);
              if (account != null) {
                String[] scopes = OneDriveProvider.scopesFor(account);
                singleAccountApp.acquireTokenSilentAsync(
                    scopes,
                    account.getAuthority(),
                    new SilentAuthenticationCallback() {
                      @Override
                      public void onSuccess(IAuthenticationResult authenticationResult) {
                        try {
                          // The outcome of this interactive signIn goes to createAuthCallback,
                          // which stores the account and continues through signInAccount.
                          singleAccountApp.signIn(
                              activity,
                              authenticationResult.getAccount()
                                  .getAuthority(),
                              OneDriveProvider2.BIZ_SCOPES,
                              createAuthCallback(activity,
                                  authenticationResult.getAccount()));
                        }
                        catch (Exception e) {
                          cacheBusy = -99;
                          sendStatus(OperationType.CONNECT_ERROR);
                        }
                      }

                      @Override
                      public void onError(MsalException exception) {
                        // "already signed in" counts as usable: the MSAL current account is taken
                        // and the silent-token path continues through signInAccount.
                        if (exception.getMessage() != null &&
                            exception.getMessage().contains("already signed in")) {
                          try {
                            IAccount account = getCurrentAccount2(singleAccountApp);
                            if (singleAccountApp != null && account != null) {
                              currentAccount = account;
                            }
                            signInAccount(activity, account);
                            return;
                          } catch (Exception e) {
                            cacheBusy = -99;
                            sendStatus(OperationType.CONNECT_ERROR);
                          }
                        }
                        // Any other error shows the localized message as a toast before reporting
                        // failure.
                        reportException(activity, exception);
                        cacheBusy = -99;
                        sendStatus(OperationType.CONNECT_ERROR);
                      }
                    });
              } else {
                // Signs out of both MSAL and the SDK before the fresh interactive sign-in, so
                // stale sessions do not get in the way.
                shouldLogin(activity);
                signInAccount(activity, null);
              }
            }
          });
    } catch (Exception e) {
      cacheBusy = -99;
      sendStatus(OperationType.CONNECT_ERROR);
    }
  }

  /**
   * Builds an SDK client from the shared config and starts its authenticator with the config's
   * executors, HTTP provider and logger. If stored or silent account info exists and callback is
   * set, the client is published and callback succeeds at once. In every other case, including
   * account info with a null callback, it falls through to interactive loginAndBuildClient, whose
   * result goes through createClientCallback.
   */
  private synchronized void initOneDriveClient(AppCompatActivity activity, boolean b) {
    try {
      if (currentAccount != null) {
        currentAccount.getUsername();
      }
      IClientConfig cfg = OneDriveProvider.createClientConfig(activity);
      OneDriveHelper.ClientBuilder builder = new OneDriveHelper.ClientBuilder();
      builder.getBuilder().fromConfig(cfg);
      builder.getClient().getAuthenticator().init(
          cfg.getExecutors(),
          cfg.getHttpProvider(),
          activity,
          cfg.getLogger()
      );
      IAccountInfo accountInfo = builder.getClient().getAuthenticator().getAccountInfo();
      if (accountInfo == null) {
        // Silent login is tried only when the authenticator has no account info yet.
        accountInfo = builder.getClient().getAuthenticator().loginSilent();
      }
      if (accountInfo != null) {
        clientRef.set(builder.getClient());
        if (callback != null) {
          callback.success(null);
          return;
        }
      }
      builder.getBuilder()
          .loginAndBuildClient(activity,
              createClientCallback(activity)
          );
    } catch (Exception e) {
      cacheBusy = -99;
      sendStatus(OperationType.CONNECT_ERROR);
    }
  }

  /**
   * The account argument is the fallback used in onError when MSAL reports no current account;
   * signInAccount passes null here.
   */
  private AuthenticationCallback createAuthCallback(AppCompatActivity activity, IAccount account) {
    return new AuthenticationCallback() {
      @Override
      public void onSuccess(IAuthenticationResult authenticationResult) {
        try {
          // A non-null account sends signInAccount down its silent-token path, which ends in
          // initOneDriveClient.
          currentAccount = authenticationResult.getAccount();
          signInAccount(activity,
              authenticationResult.getAccount());
        }
        catch (Exception e) {
          cacheBusy = -99;
          sendStatus(OperationType.CONNECT_ERROR);
        }
      }

      @Override
      public void onError(MsalException exception) {
        // Prefers the account MSAL currently holds and uses the captured one only when that lookup
        // gives null.
        IAccount currentAccount1 = getCurrentAccount2(singleAccountApp);
        OneDriveProvider.scopesFor(currentAccount1);
        if (currentAccount1 == null) {
          currentAccount1 = account;
        }

        // As in the silent path, "already signed in" is treated as success and continues with the
        // account found; other errors, and an exception here, fall through to failure.
        if (exception.getMessage() != null
            && exception.getMessage().contains("already signed in")) {
          try {
            if (singleAccountApp != null) {
              if (currentAccount1 != null) {
                currentAccount = currentAccount1;
              }
            }
            signInAccount(activity, currentAccount1);
            return;
          } catch (Exception ignored) {
          }
        }

        cacheBusy = -99;
        sendStatus(OperationType.CONNECT_ERROR);
      }

      // A cancelled interactive sign-in is reported the same way as an error.
      @Override
      public void onCancel() {
        cacheBusy = -99;
        sendStatus(OperationType.CONNECT_ERROR);
      }
    };
  }

  /**
   * On success the client is published and the shared callback is told. On failure both stacks are
   * signed out first, so the next attempt starts with no session, and then the failure is passed
   * on.
   */
  private ClientCallback<IOneDriveClient> createClientCallback(AppCompatActivity activity) {
    return new ClientCallback<IOneDriveClient>(activity) {
      @Override
      public void success(IOneDriveClient oneDriveClient) {
        clientRef.set(oneDriveClient);

        if (callback != null) {
          callback.success(null);
        }
      }

      @Override
      public void failure(com.onedrive.sdk.core.ClientException e) {
        shouldLogin(activity);
        if (callback != null) {
          callback.failure(e);
        }
      }
    };
  }

  /**
   * Throws rather than returning null when nothing is published; notifyConnected uses that
   * exception to decide to start the MSAL sign-in flow.
   */
  private synchronized IOneDriveClient getOneDriveClient() {
    if (clientRef.get() == null) {
      throw new UnsupportedOperationException("Unable to generate a new service object");
    }
    return clientRef.get();
  }

  /**
   * Returns null for a null app and for any exception. The prior account is preferred over the
   * current one; when both are null, the app stored in the field is asked again.
   */
  private IAccount getCurrentAccount2(ISingleAccountPublicClientApplication singleAccountPublicClientApplication) {
    try {
      IAccount result = null;
      if (singleAccountPublicClientApplication == null) {
        return null;
      }
      ICurrentAccountResult account = singleAccountPublicClientApplication.getCurrentAccount();
      if (account != null) {
        IAccount prior = account.getPriorAccount();
        if (prior == null) {
          prior = account.getCurrentAccount();
        }
        result = (prior != null) ? prior
            : singleAccountApp.getCurrentAccount().getCurrentAccount();
      }
      return result;
    } catch (Exception ignored) {
      return null;
    }
  }

  /**
   * True from API 19 (KitKat) onward.
   */
  public static boolean isSdkSupported() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
  }

  /**
   * -1 means no sign-out result yet; 2 means MSAL signed out or there was no app; 1 means SDK
   * logout succeeded and 0 that it failed. The polling loops and onCreated test it with >= 0.
   */
  int signOutState = -1;

  /**
   * Blocking MSAL call, so signInAccount runs it on its own thread. A null result fails at once; a
   * token leads to initOneDriveClient. Only errors whose message mentions "administrator" are
   * shown to the user.
   */
  private void acquireTokenSilently(String[] scopes, IAccount account, AppCompatActivity activity) {
    try {
      IAuthenticationResult result =
          singleAccountApp.acquireTokenSilent(scopes, account.getAuthority());

      if (result == null) {
        cacheBusy = -99;
        sendStatus(OperationType.CONNECT_ERROR);
        return;
      }

      initOneDriveClient(activity, false);

    } catch (Exception e) {
      if (e.getMessage() != null && e.getMessage().contains("administrator")) {
        reportException(activity, e);
      }
      cacheBusy = -99;
      sendStatus(OperationType.CONNECT_ERROR);
    }
  }

  /**
   * Starts an asynchronous account query whose callbacks have empty bodies; returns at once when
   * no app exists and drops any exception.
   */
  private void loadCurrentAccount() {
    if (singleAccountApp == null) {
      return;
    }
    try {
      singleAccountApp.getCurrentAccountAsync(new ISingleAccountPublicClientApplication.CurrentAccountCallback() {
        @Override
        public void onAccountLoaded(IAccount activeAccount) {

        }

        @Override
        public void onAccountChanged(IAccount priorAccount, IAccount currentAccount) {

        }

        @Override
        public void onError(MsalException exception) {

        }
      });
    } catch (Exception ignored) {
    }
  }

  /**
   * A null exception does nothing; otherwise its localized message is handed to showErrorToast.
   */
  private void reportException(AppCompatActivity activity, Exception exception) {
    if (exception != null) {
      showErrorToast(activity, exception.getLocalizedMessage());
    }
  }

  /**
   * Null messages are skipped, and toast failures are swallowed so error reporting cannot throw.
   */
  private void showErrorToast(AppCompatActivity activity, String message) {
    if (message == null) {
      return;
    }
    try {
      AppUtils.showToastMessage(activity, message, true);
    } catch (Exception ignored) {
    }
  }

  /**
   * With an account, the silent token runs on a background thread. Without one, both stacks are
   * signed out and an interactive signIn starts with a username hint. If the sign-out callback ran
   * within the wait, currentAccount is already null, so the hint then comes from
   * getCurrentAccount2 or stays null.
   */
  private void signInAccount(AppCompatActivity activity, IAccount account) {
    try {
      if (singleAccountApp == null) {
        return;
      }
      if (account != null) {
        String[] scopes = OneDriveProvider.scopesFor(account);

        // Silent token acquisition runs on a background thread.
        new Thread(() -> acquireTokenSilently(scopes, account, activity)).start();

      } else {
        shouldLogin(activity);

        String username = null;
        if (currentAccount != null) {
          username = currentAccount.getUsername();
        }
        if (username == null || username.isEmpty()) {
          IAccount account2 = getCurrentAccount2(singleAccountApp);
          if (account2 != null) {
            username = account2.getUsername();
          }
        }

        singleAccountApp.signIn(activity, username,
            OneDriveProvider2.BIZ_SCOPES, createAuthCallback(activity, null));
      }
    } catch (Exception e) {
      cacheBusy = -99;
      sendStatus(OperationType.CONNECT_ERROR);
    }
  }

  /**
   * Blocks the calling thread. The MSAL sign-out is polled up to 10 times 50 ms, so at most about
   * 500 ms. Then the SDK logout is polled the same way, and clientRef, client and currentAccount
   * are cleared. Returns true only on that second phase, and false when client or its
   * authenticator is null. A successful MSAL phase leaves signOutState at 2, so the second loop
   * then exits without waiting.
   */
  @Override
  public boolean shouldLogin(AppCompatActivity activity) {
    try {
      if (singleAccountApp != null) {
        signOutState = -1;
        singleAccountApp.signOut(
            new ISingleAccountPublicClientApplication.SignOutCallback() {
              @Override
              public void onSignOut() {
                currentAccount = null;
                signOutState = 2;
              }

              @Override
              public void onError(MsalException exception) {
                currentAccount = null;
                signOutState = -1;
              }
            });
        for (int i = 0; i < 10; i++) {
          if (signOutState >= 0) {
            break;
          }
          Thread.sleep(50);
        }
      } else {
        signOutState = 2;
      }
    } catch (Exception ignored) {
    }

    try {
      if (client == null) {
        return false;
      }
      if (client.getAuthenticator() != null) {
        client.getAuthenticator()
            .logout(
                new ICallback<Void>() {
                  @Override
                  public void success(Void parameter) {
                    try {
                      signOutState = 1;
                      clientRef.set(null);
                    } catch (Exception ignored) {
                    }
                  }

                  @Override
                  public void failure(ClientException ex) {
                    signOutState = 0;
                  }
                });
        try {
          for (int i = 0; i < 10; i++) {
            if (signOutState >= 0) {
              break;
            }
            Thread.sleep(50);
          }
        } catch (Exception ignored) {
        }
        try {
          clientRef.set(null);
        } catch (Exception ignored) {
        }
        client = null;
        currentAccount = null;
        return true;
      }
    } catch (Exception ignored) {
    }

    return false;
  }

  /**
   * Returns true when a client already exists, after saving the profile and sending CONNECT_OK. It
   * also returns true once MSAL creation has merely been started; the real outcome arrives later
   * through sendStatus from the callbacks. A null activity returns false after resetting the busy
   * flags.
   */
  @Override
  public boolean notifyConnected(AppCompatActivity activity, Handler handlerUi) {
    try {
      ValueHolder.setValue(-1005);
      waitCacheIdle();
      cacheBusy = 0;
      dataBusy = 0;
      if (activity == null) {
        return false;
      }
      markPendingSave();

      // Built only once, so it keeps the activity of the first connect call; success sets
      // dataBusy, while the direct path below sets cacheBusy.
      if (callback == null) {
        callback = new ClientCallback<Void>(activity) {
          @Override
          public void success(Void parameter) {
            initBizAccount(activity);
            dataBusy = 1;
            sendStatus(OperationType.CONNECT_OK);
          }

          @Override
          public void failure(com.onedrive.sdk.core.ClientException e) {
            dataBusy = -99;
            sendStatus(OperationType.CONNECT_ERROR);
          }
        };
      }
    }
    catch (Exception e) {
      cacheBusy = -99;
      sendStatus(OperationType.CONNECT_ERROR);
      return false;
    }

    try {
      connectAccount(activity, ServerProfile.Protocol.ONEDRIVE_BIZ);
    } catch (Exception ignored) {
    }

    try {
      CloudConfig.defaultProtocol = ServerProfile.Protocol.ONEDRIVE_BIZ;
      try {
        // With no published client this throws UnsupportedOperationException, which leads to the
        // sign-in flow in the catch below.
        client = getOneDriveClient();
        initBizAccount(activity);
        cacheBusy = 1;
        sendStatus(OperationType.CONNECT_OK);
        return true;
      } catch (UnsupportedOperationException ex) {
        createSingleAccountApp(activity, callback);
        return true;
      }
    } catch (Exception e) {
      cacheBusy = -99;
      sendStatus(OperationType.CONNECT_ERROR);
    }
    return false;
  }

  /**
   * Same as listRemoteFolder, with the filter set to every known extension.
   */
  @Override
  public List<String> loadRemoteList(AppCompatActivity activity, Handler handlerUi, String remotePath) {
    return listRemoteFolder(activity, handlerUi,
        remotePath, FileExtensions.getAllExts());
  }

  /**
   * Finds the folder id in this order: the id in the entry, "root" for the base path, the recent
   * path-to-id pairs, the parent's cached listing, and finally "root". It then fetches every page
   * of children and stores the result in the cache and in settings. Returns a copy of the list, or
   * an empty list after message 5019 on failure; a null activity returns null.
   */
  @Override
  public List<String> listRemoteFolder(AppCompatActivity activity, Handler handlerUi,
                                       String remotePath, String extensions) {
    List<String> items = new ArrayList<String>();
    if (activity == null) {
      return null;
    }
    // Outside the try, so when no client is published the UnsupportedOperationException reaches
    // the caller.
    client = getOneDriveClient();
    if (client == null) {
      return null;
    }
    try {
      ValueHolder.setValue(-1005);
      waitCacheIdle();
      waitDataIdle();
      dataBusy = 0;
      String folderId = "";

      // remotePath may be an encoded entry or a plain path; when it does not parse, the plain path
      // is used as the root part and no id is known yet.
      FileEntry entry1 = FileEntry.parse(remotePath);
      String rootPath = remotePath;
      if (entry1 != null) {
        folderId = entry1.getSource();
        rootPath = entry1.getRootPart();
      }
      String ftpPath = AppUtils.stripTrailingSlash(StoragePaths.toFtpRelative(activity, rootPath));

      if (ftpPath.equals(getBasePath())) {
        folderId = "root";
      }

      if (folderId == null || folderId.isEmpty()) {
        folderId = findPairValue(activity, ftpPath);
      }

      if (folderId == null || folderId.isEmpty()) {
        folderId = findPairValue(activity, ftpPath);
      }

      // Last lookup before falling back to "root": finds this folder's own entry in its parent's
      // cached listing and reads the id from it.
      if (folderId == null || folderId.isEmpty()) {
        String folderPath = AppUtils.getParentPath(
            StoragePaths.toFtpRelative(activity, rootPath));
        List<String> currentList = getCachedList(activity, folderPath);
        if (currentList != null) {
          int itemIndex = indexOfItem(activity, currentList, rootPath);
          if (itemIndex >= 0) {
            entry1 = FileEntry.parse(currentList.get(itemIndex));
            if (entry1 != null) {
              folderId = entry1.getSource();
            }
          }
        }
      }

      if (folderId == null || folderId.isEmpty()) {
        folderId = "root";
      }

      AppUtils.sendMessage(handlerUi, 5003);
      String diskPath = StoragePaths.toFtpRelative(activity, rootPath);
      // A root listing is always filed under the base path, whatever path was asked for.
      if (folderId.equals("root")) {
        diskPath = getBasePath();
      }
      AppUtils.joinPath(folderId, "files");
      final String finalDiskPath = diskPath;
      List<Item> allItems = new ArrayList<Item>();

      IBaseItemCollectionRequestBuilder requestBuilder =
          client.getDrive().getItems(folderId).getChildren();
      if (requestBuilder != null) {
        try {
          // Fetches page after page until there is no next-page builder. An exception mid-way is
          // swallowed, and the pages already read are still listed.
          do {
            IBaseCollectionPage page = requestBuilder.buildRequest().get();
            if (page == null) {
              break;
            }
            List<Item> itemCollectionPage = page.getCurrentPage();
            if (itemCollectionPage == null) {
              break;
            }
            allItems.addAll(itemCollectionPage);
            requestBuilder = (IItemCollectionRequestBuilder) page.getNextPage();
          } while (requestBuilder != null);
        } catch (Exception ignored) {
        }
        for (Item item : allItems) {
          // One entry object is cleared and refilled for every item; toString takes a snapshot
          // before the next item overwrites it.
          entry1.clearParts();
          String fileName = item.name;
          boolean isFolder = item.folder != null;
          // Folders are always kept; files are kept when there is no filter or their name matches
          // one of the extensions.
          if (isFolder || extensions == null || extensions.isEmpty()
              || AppUtils.hasExtension(fileName, extensions)) {
            String filePath = AppUtils.joinPath(finalDiskPath, fileName);
            entry1.setPart(0, filePath);
            // Offset and size both get the item size, and both timestamps come from the
            // last-modified time.
            entry1.setOffset(item.size);
            entry1.setFileSize(item.size);
            entry1.setCreatedTime(item.lastModifiedDateTime.getTimeInMillis());
            entry1.setModifiedTime(item.lastModifiedDateTime.getTimeInMillis());
            entry1.setDirectory(isFolder);
            entry1.setSource(item.id);
            // The creator part records the parent folder id, and the pair added next lets later
            // path lookups find this item's id.
            entry1.setCreator(folderId);
            addRecentPair(activity, item.id, filePath);
            items.add(entry1.toString());
          }
        }
        dataBusy = 1;
        // Records the folder's own path-to-id pair, moves the root dir to it and caches the
        // listing under the same path.
        addRecentPair(activity, folderId, finalDiskPath);
        updateFolderPath(finalDiskPath);
        storeList(activity, finalDiskPath, items);
        ImageStorage.getSettings().setListPosition(0);
        FileEntry entry = new FileEntry();
        entry.setPart(0, ImageStorage.getSettings().getCurrentPath());
        entry.setSource(folderId);
        ImageStorage.getSettings().putString("file_list_path",
            entry.toString());
        ImageStorage.getSettings().putStringList("file_list", items);
        AppUtils.sendMessage(handlerUi, 5010);
        return new ArrayList<String>(items);
      }
    }
    catch (Exception ignored) {
    }
    // Failure path: clears the list, stores the bare current path and the empty list in settings,
    // and signals the UI.
    dataBusy = -99;
    items.clear();
    ImageStorage.getSettings().putString("file_list_path",
        ImageStorage.getSettings().getCurrentPath());
    ImageStorage.getSettings().putStringList("file_list", items);
    AppUtils.sendMessage(handlerUi, 5019);
    return items;
  }

  /**
   * Checks the client field, which only earlier calls fill, so it returns false before any connect
   * or listing has stored a client. Entries that fail to parse are skipped, and one failing item
   * does not stop the rest. Returns true only when getAddedCount() is positive after the loop.
   */
  public boolean deleteFiles(AppCompatActivity activity, Handler handler, List<String> list) {
    try {
      FileSource.setCancelled(false);
      resetCounts();
      ValueHolder.setValue(-1030);
      if (client == null) {
        return false;
      }
      if (list == null || list.size() == 0) {
        return false;
      }
      ValueHolder.setValue(-1000);
      AppUtils.sendMessage(handler, 5031);
      ValueHolder.setValue(-1030);
      for (String path : list) {
        if (FileEntry.parse(path) == null) {
          continue;
        }
        try {
          if (deleteFile(activity, handler, path)) {
            addHistory(path);
          }
        } catch (Exception ignored) {
        }
      }
      if (getAddedCount() > 0) {
        ValueHolder.setValue(0);
        return true;
      }
    } catch (Exception ignored) {
    }
    return false;
  }

  @Override
  public boolean deleteFiles(AppCompatActivity activity, Handler handler, String... paths) {
    try {
      // Copies the varargs into a mutable list before handing them to the list overload.
      List<String> list = new ArrayList<>(Arrays.asList(paths));
      return deleteFiles(activity, handler, list);
    }
    catch (Exception ignored) {
    }
    return false;
  }

  /**
   * Deletes purely by the item id stored in the entry's source part; a path without an id returns
   * false, with no lookup by name.
   */
  public boolean deleteFile(AppCompatActivity activity, Handler handler, String remotePath) {
    try {
      waitCacheIdle();
      waitDataIdle();
      ValueHolder.setValue(-1000);
      client = getOneDriveClient();
      if (client == null) {
        return false;
      }
      ValueHolder.setValue(-1030);
      FileEntry entry1 = FileEntry.parse(remotePath);
      if (entry1 == null) {
        return false;
      }
      String itemId = entry1.getSource();
      if (itemId == null || itemId.isEmpty()) {
        return false;
      }
      // dataBusy is 0 while the delete request runs and 1 once it returns.
      dataBusy = 0;
      client.getDrive().getItems(itemId).buildRequest().delete();
      dataBusy = 1;
      ValueHolder.setValue(0);
      return true;
    }
    catch (Exception ignored) {
    }
    return false;
  }

  /**
   * From API 23 the GET_ACCOUNTS permission must be granted; older versions, or an exception while
   * checking, count as supported.
   */
  @Override
  public boolean isSupported(AppCompatActivity activity) {
    boolean supported = true;
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        supported = activity.checkSelfPermission(android.Manifest.permission.GET_ACCOUNTS)
            == android.content.pm.PackageManager.PERMISSION_GRANTED;
      }
    } catch (Exception ignored) {
    }
    return supported;
  }

  @Override
  public boolean syncFile(AppCompatActivity activity, Handler handler, String remoteName, String localName,
                          long fileSize,
                          boolean flag) {
    // Passes remoteName on as the remote path, localName as the name used for matching, and the
    // absolute form of localName as the local destination.
    String sourcePath = StoragePaths.toAbsolutePath(activity, localName);
    return uploadFile(activity, handler, remoteName, localName, fileSize, sourcePath, flag);
  }

  /**
   * Streams the drive item's content into localPath. A local file whose size disagrees with the
   * cached listing is deleted, and a local file of exactly fileSize is reused without any request.
   * The id comes from the entry, the pair lookup, the cached parent listing or a fresh listing. If
   * the transfer fails, the partial file is removed.
   */
  @Override
  public boolean uploadFile(AppCompatActivity activity, Handler handler, String remotePath, String remoteName,
                            long fileSize, String localPath, boolean autoRename) {
    ValueHolder.setValue(-1010);
    FileSource.setCancelled(false);
    isReady = false;
    lastCachePath = "";
    FileEntry entry = FileEntry
        .parse(localPath);
    if (entry == null) {
      return false;
    }
    File localFile = new File(localPath);
    if (localFile.exists() && localFile.isFile()) {
      try {
        // A single pass wrapped in do/while(false), so break can leave the stale-file check early.
        do {
          long localSize = localFile.length();
          String rootPath = entry.getRootPart();
          rootPath = StoragePaths.toFtpRelative(activity, rootPath);
          List<String> list =
              getCachedList(activity,
                  AppUtils.getParentDirectory(rootPath));
          if (list != null) {
            int cachedFileIndex =
                indexOfItem(activity, list, rootPath);
            if (cachedFileIndex >= 0) {
              FileEntry cachedEntry = FileEntry.parse(
                  list.get(cachedFileIndex));
              if (cachedEntry == null) {
                break;
              }
              // A cached copy whose size differs from the listing is stale
              if (localSize != cachedEntry.getFileSize()) {
                localFile.delete();
              }
            }
          }
        } while (false);
      } catch (Exception ignored) {
      }
    }

    File localDestFile =
        new File(localPath);

    // Cache hit: with fileSize 5000 and a 5000-byte local file, only the timestamp is touched and
    // true is returned with no network call; a zero-length file never counts.
    if (localDestFile.exists() && localDestFile.isFile() &&
        localDestFile.length() > 0 && localDestFile.length() == fileSize) {
      localDestFile.setLastModified(System.currentTimeMillis());
      return true;
    }
    client = getOneDriveClient();
    if (client == null) {
      return false;
    }
    ValueHolder.setValue(-1010);
    String parentDirPath = AppUtils.getParentDirectory(remoteName);

    parentDirPath = StoragePaths.toFtpRelative(activity, parentDirPath);

    // Names with this prefix skip the transfer: ready is set, and the result depends only on
    // whether Uri.parse accepts the name.
    if (remoteName.startsWith("a$a$a")) {
      isReady = true;
      try {
        Uri.parse(remoteName);
        return true;
      } catch (Exception ignored) {
        return false;
      }
    }

    InputStream inputStream = null;
    OutputStream outputStream = null;
    boolean success = false;
    // The local file is left alone when the remote entry could not be looked up at all
    boolean keepFile = false;
    try {
      String id = "";
      entry = FileEntry.parse(remotePath);
      if (entry == null) {
        keepFile = true;
        return false;
      }
      id = entry.getSource();
      if (id == null || id.isEmpty()) {
        id = findPairValue(activity, remotePath);
      }
      if (id == null || id.isEmpty()) {
        // With no cached parent listing, a live listing is fetched; only a null result keeps the
        // local file, and an empty listing just leaves the id unresolved.
        List<String> items = getCachedList(activity, parentDirPath);
        if (items == null) {
          items =
              loadRemoteList(activity, handler, remotePath);
        }
        if (items == null) {
          keepFile = true;
          return false;
        }
        for (String pathEntry : items) {
          entry = FileEntry.parse(pathEntry);
          if (entry != null) {
            String path3 = entry.getRootPart();
            // Matches the listing's root part against remoteName, ignoring case; the first match
            // supplies the id.
            if (path3.equalsIgnoreCase(remoteName)) {
              id = entry.getSource();
              break;
            }
          }
        }
      }
      // keepFile is still false here, so the finally block deletes any file at localPath when no
      // id was found.
      if (id == null || id.isEmpty()) {
        return false;
      }
      // The expected length is at least 1; a fileSize of 0 or -1 becomes 1.
      long length = fileSize;
      if (length <= 0) {
        length = 1;
      }
      setFileName(remoteName);
      setExpectedLength(length);
      setBytesDownloaded(0);
      AppUtils.sendMessage(handler, 5041);
      inputStream = client.getDrive()
          .getItems(id)
          .getContent()
          .buildRequest()
          .get();
      if (inputStream == null) {
        return false;
      }
      outputStream = ImageStorage.openOutputStream2(activity, localPath);
      if (outputStream == null) {
        return false;
      }
      byte[] buffer = new byte[65536];
      int bytesRead;
      long lastUpdateAt = 0;
      int emptyReads = 0;

      // Cancellation and stop requests are checked before every read, and each returns false so
      // the partial file is cleaned up.
      while (true) {
        if (FileSource.isCancelled()) {
          ValueHolder.setValue(-1011);
          return false;
        }

        if (FileSource.isStopRequested(activity, this)) {
          ValueHolder.setValue(-1);
          return false;
        }

        bytesRead = inputStream.read(buffer);

        if (bytesRead < 0) {
          break;
        }

        // Zero-byte reads do not end the transfer until more than 10000 have been seen, after
        // which the data so far is kept as complete.
        if (bytesRead == 0) {
          emptyReads++;
          if (emptyReads > 10000) {
            break;
          }
          continue;
        }

        outputStream.write(buffer, 0, bytesRead);
        setBytesDownloaded(getBytesDownloaded() + bytesRead);

        // Progress messages are throttled to one per 32 KiB; for example, a first read of 65536
        // bytes sends one and moves the mark to 65536.
        if (getBytesDownloaded() - lastUpdateAt >= 32 * 1024) {
          lastUpdateAt =
              getBytesDownloaded();
          AppUtils.sendMessage(handler, 5043);
        }
      }

      // Both streams are closed and set to null on success, so the finally block does not close
      // them again and keeps the file.
      inputStream.close();
      outputStream.flush();
      outputStream.close();
      outputStream = null;
      inputStream = null;
      success = true;
      return true;
    }
    catch (Exception ex) {
      return false;
    }
    catch (Error err) {
      keepFile = true;
      throw err;
    }
    finally {
      // Runs on every exit, so the cancel flag never carries over into the next transfer.
      FileSource.setCancelled(false);
      if (inputStream != null) {
        try {
          inputStream.close();
        } catch (Exception ignored) {
        }
      }
      if (outputStream != null) {
        try {
          outputStream.close();
        } catch (Exception ignored) {
        }
      }
      if (!success && !keepFile) {
        try {
          File file = new File(
              localPath);
          if (file.exists()) {
            file.delete();
          }
        } catch (Exception ignored) {
        }
      }
    }
  }

  @Override
  public boolean canRelease(Context context) {
    return true;
  }

  /**
   * Renames the item found by the entry's id through a PATCH with the new name. Only the last path
   * component of newName is sent, so the item cannot change folder. Success requires the returned
   * name to equal the requested one, ignoring case.
   */
  @Override
  public boolean deleteFile(AppCompatActivity activity, Handler handler, String remotePath, String remoteName, String newName) {
    try {
      waitCacheIdle();
      waitDataIdle();
      ValueHolder.setValue(-1000);
      client = getOneDriveClient();
      if (client == null) {
        return false;
      }
      ValueHolder.setValue(-1006);
      FileEntry entry1 = FileEntry
          .parse(remotePath);
      if (entry1 == null) {
        return false;
      }
      String id = entry1.getSource();
      if (id == null || id.isEmpty()) {
        return false;
      }
      AppUtils.getFileName(resolvePath(activity, remoteName));
      String newTitle = newName;
      newTitle = resolvePath(activity, newTitle);
      newTitle = AppUtils.getFileName(newTitle);
      dataBusy = 0;
      Item items = new Item();
      items.id = id;
      items.name = newTitle;
      Item responses = client.getDrive()
          .getItems(items.id).buildRequest().patch(items);
      if (responses == null) {
        return false;
      }
      if (!responses.name.equalsIgnoreCase(items.name)) {
        return false;
      }
      dataBusy = 1;
      ValueHolder.setValue(0);
      return true;
    } catch (Exception ignored) {
    }
    return false;
  }

  /**
   * Turns the local path into its server-relative form before it becomes the root dir.
   */
  @Override
  public void findRootDir(AppCompatActivity activity, String localPath) {
    localPath =
        StoragePaths.toFtpRelative(activity, localPath);
    updateFolderPath(localPath);
  }

  /**
   * Sends the local file's bytes to the drive: the whole file is read into memory and put under
   * the root item's child named after the local file. Of remotePath only the folder part is used,
   * and the destination name always comes from localPath. A missing local file sets -3 and returns
   * false.
   */
  @Override
  public boolean downloadChunk(AppCompatActivity activity, Handler handler, String remotePath, String localPath,
                               long bufferSize) {
    if (remotePath == null || remotePath.isEmpty()) {
      // An empty or null remote path becomes "/" so that FileEntry.parse has something to parse.
      remotePath = "/";
    }
    ValueHolder.setValue(-1020);
    boolean uploaded = false;
    FileSource.setCancelled(false);
    setExpectedLength(1);
    setBytesDownloaded(-1);
    FileEntry entry1 = FileEntry.parse(localPath);
    if (entry1 == null) {
      return false;
    }
    FileEntry entry = FileEntry.parse(remotePath);
    if (entry == null) {
      return false;
    }
    String ph = entry.getRootPart();
    ph = StoragePaths.getRelativePath(activity, ph);
    ph = AppUtils.addTrailingSlash(AppUtils.getParentDirectory(ph));
    ph += AppUtils.getFileName(localPath);
    File file = new File(localPath);
    if (!file.exists()) {
      ValueHolder.setValue(-3);
      return false;
    }
    client = getOneDriveClient();
    if (client == null) {
      return false;
    }
    setFileName(localPath);
    FileSource.setCancelled(false);
    setExpectedLength(1);
    setBytesDownloaded(-1);
    InputStream inputStream = null;
    try {
      ValueHolder.setValue(-1020);
      FileSource.setCancelled(false);
      setExpectedLength(1);
      setBytesDownloaded(-1);
      String fileName = AppUtils.getFileName(ph);
      AppUtils.getParentDirectory(ph);

      inputStream = ImageStorage.openInputStream(activity, localPath);
      if (inputStream == null) {
        FileSource.setCancelled(false);
        return false;
      }
      byte[] bytes = AppUtils.readAllBytes(inputStream);
      inputStream.close();
      inputStream = null;
      // Addresses the child of the root item by the file name, so the content lands at the drive
      // root whatever folder remotePath names.
      client.getDrive().getItems("root").getChildren().byId(fileName).getContent()
          .buildRequest().put(bytes);
      uploaded = true;
      ValueHolder.setValue(0);
      FileSource.setCancelled(false);
      return uploaded;
    } catch (Exception ignored) {
      // On failure the input stream is closed, the cancel flag is reset, and false is returned
      // because uploaded is still false.
      if (inputStream != null) {
        try {
          inputStream.close();
        } catch (Exception ignoredClose) {
        }
      }
      FileSource.setCancelled(false);
      canRelease(activity);
      return uploaded;
    }
  }

}
