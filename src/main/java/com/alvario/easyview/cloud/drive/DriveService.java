/*
 * Wraps a Google Drive client to delete, list, rename and upload files, and flags each request to
 * support shared (team) drives. Listing follows nextPageToken from page to page until it is null
 * and merges the pages into one FileList. For the root folder, each team drive is also added as a
 * folder entry whose name starts with "@". Upload takes two calls: it creates a file with metadata
 * only, then updates it with bytes read from the local path. Listing and upload swallow errors,
 * while delete and rename pass IOException to the caller.
 */
package com.alvario.easyview.cloud.drive;

import android.content.Context;
import android.webkit.MimeTypeMap;

import app.catalog.AppUtils;
import com.google.api.client.http.ByteArrayContent;

import com.alvario.easyview.settings.ImageStorage;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.TeamDrive;
import com.google.api.services.drive.model.TeamDriveList;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class DriveService {

    /**
     * Every method builds its requests from this client through getDrive().
     */
    private final Drive drive;
    private final Executor executor = Executors.newSingleThreadExecutor();

    public DriveService(Drive drive) {
        this.drive = drive;
    }

    public boolean deleteFile(Context context, String fileId) throws IOException {

        boolean result = false;

        // A null or empty id returns false and sends no request. Otherwise the result is true once
        // execute returns, because a failed delete throws.
        if (fileId != null && !fileId.isEmpty()) {

            Drive.Files.Delete request = getDrive().files().delete(fileId);
            request.setSupportsAllDrives(true).setSupportsTeamDrives(true);
            request.execute();

            result = true;
        }

        return result;
    }

    /**
     * Returns the untrashed direct children of folderId across all pages, plus the team drives
     * when folderId is "root". An exception while paging keeps the pages already merged.
     */
    public FileList listFiles(Context context, String folderId) throws IOException {

        FileList result = new FileList();

        TeamDriveList teamDriveList = null;

        try {
            String pageToken = null;

            // Each pass fetches one page, and the token from its response drives the next pass.
            // For three pages the tokens go null, A, B, then a null token from the last page ends
            // the loop.
            do {
                Drive.Files.List request = getDrive().files().list();
                request.setIncludeTeamDriveItems(true).setSupportsAllDrives(true).setSupportsTeamDrives(true);
                // nextPageToken must be in this field list, or getNextPageToken would return null
                // and paging would stop after the first page.
                request.setFields("nextPageToken, files(id, name, kind, size, modifiedTime, isAppAuthorized, trashed, parents, mimeType, webViewLink, webContentLink)");
                // escape the id so it cannot break out of the quoted query literal
                String escapedId = folderId.replace("\\", "\\\\").replace("'", "\\'");
                // For a folder id abc, the query reads: trashed = false and 'abc' IN parents.
                request.setQ("trashed = false and '" + escapedId + "' IN parents");
                request.setPageToken(pageToken);

                FileList files = request.execute();

                if (files != null) {
                    try {
                        if (files.getFiles() != null && !files.getFiles().isEmpty()) {

                            // The first non-empty page's list becomes the result list, and later
                            // pages are appended to it.
                            if (result.getFiles() == null) {
                                result.setFiles(files.getFiles());
                            } else {
                                result.getFiles().addAll(files.getFiles());
                            }
                        }
                    } catch (Exception e) {
                    }
                    pageToken = files.getNextPageToken();
                } else {
                    // A null response ends paging and keeps what was merged so far.
                    break;
                }
            } while (pageToken != null);

        } catch (Exception e) {
        }

        // Only the literal id "root" triggers the team drive lookup. Other folders get no team
        // drive entries.
        if (folderId.equals("root")) {
            teamDriveList = listTeamDrives(context, folderId);
        }

        if (teamDriveList != null && teamDriveList.getTeamDrives() != null) {

            try {
                for (TeamDrive teamDrive : teamDriveList.getTeamDrives()) {

                    // Each team drive becomes a folder-typed entry. Its modified time reuses
                    // createdTime, because the team drive request asks only for id, name, kind and
                    // createdTime.
                    File teamFolder = new File();

                    teamFolder.setId(teamDrive.getId());
                    teamFolder.setName("@" + teamDrive.getName());
                    teamFolder.setKind(teamDrive.getKind());
                    teamFolder.setCreatedTime(teamDrive.getCreatedTime());
                    teamFolder.setModifiedTime(teamDrive.getCreatedTime());
                    teamFolder.setIsAppAuthorized(true);
                    teamFolder.setMimeType("application/vnd.google-apps.folder");

                    // When the folder had no regular files, the list is created here so that team
                    // drives can still be added.
                    if (result.getFiles() == null) {
                        result.setFiles(new ArrayList<File>());
                    }
                    result.getFiles().add(teamFolder);
                }
            } catch (Exception e) {
            }
        }

        return result;
    }

    /**
     * Fetches the full metadata, then sends an update carrying only the new name; true only when
     * the update returns a file. Null or empty arguments return false without a request.
     */
    public boolean renameFile(Context context, String fileId, String newName) throws IOException {

        boolean result = false;

        if (fileId != null && !fileId.isEmpty() && newName != null && !newName.isEmpty()) {

            Drive.Files.Get request = getDrive().files().get(fileId);
            request.setSupportsAllDrives(true).setSupportsTeamDrives(true);

            request.execute();

            // update file
            Drive.Files.Update request1 = getDrive().files().update(fileId, new File().setName(newName));
            request1.setSupportsAllDrives(true).setSupportsTeamDrives(true);

            // A failed update throws to the caller, so false here follows only a null response.
            File file0 = request1.execute();
            if (file0 != null) {
                result = true;
            }
        }

        return result;
    }

    public Drive getDrive() {
        return drive;
    }

    /**
     * Pages through team drives with the same merge rule and null-token stop as listFiles. Any
     * exception returns what was merged so far.
     */
    public TeamDriveList listTeamDrives(Context context, String folderId) {

        TeamDriveList result = new TeamDriveList();

        try {

            // A folder id containing "-" returns an empty list and sends no request. A null id
            // does not skip the lookup.
            if (folderId != null && folderId.contains("-")) {
                return result;
            }

            String pageToken = null;

            do {
                Drive.Teamdrives.List request = getDrive().teamdrives().list();
                request.setFields("nextPageToken, teamDrives(id, name, kind, createdTime)");
                request.setPageToken(pageToken);

                TeamDriveList teamDrives = request.execute();

                if (teamDrives != null) {
                    try {
                        if (teamDrives.getTeamDrives() != null && !teamDrives.getTeamDrives().isEmpty()) {

                            if (result.getTeamDrives() == null) {
                                result.setTeamDrives(teamDrives.getTeamDrives());
                            } else {
                                result.getTeamDrives().addAll(teamDrives.getTeamDrives());
                            }
                        }
                    } catch (Exception e) {
                    }

                    pageToken = teamDrives.getNextPageToken();
                } else {
                    break;
                }
            } while (pageToken != null);

        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Returns the new file's id. It returns an empty string on a missing stream, null bytes, a
     * null update response or any exception.
     */
    public String uploadFile(Context context, String fn, String path) {

        InputStream is = null;

        try {

            MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
            String extension = AppUtils.getExtension(fn);

            // A leading dot is dropped, so ".jpg" becomes "jpg" before the MIME lookup.
            if (extension != null && !extension.isEmpty() && extension.startsWith(".")) {
                extension = extension.substring(1);
            }

            String fileType = mimeTypeMap.getMimeTypeFromExtension(extension);

            // An unknown extension such as "xyz" gives "application/xyz".
            if (fileType == null) {
                fileType = "application/" + extension;
            }

            File metaData = new File().setMimeType(fileType).setName(fn);

            // The file is first created without content to get its id, and that id is the target
            // of the content update below.
            File file0 = getDrive().files().create(metaData).setSupportsAllDrives(true).setSupportsTeamDrives(true).execute();

            if (file0 == null) {
                throw new IOException("Null result when requesting file creation.");
            } else {
                String id = file0.getId();

                is = ImageStorage.openInputStream(context, path);
                if (is == null) {
                    throw new IOException("File not found.");
                }

                byte[] content = AppUtils.readAllBytes(is);
                if (content == null) {
                    return "";
                }

                ByteArrayContent ContentStream = new ByteArrayContent(fileType, content);

                // update file
                File file = getDrive().files().update(id, metaData, ContentStream).setSupportsAllDrives(true).setSupportsTeamDrives(true).execute();

                if (file != null) {
                    return id;
                } else {
                    return "";
                }
            }
        } catch (Exception e) {
            return "";
        } finally {
            // The stream is closed on every path, and errors from close are ignored.
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e0) {
                }
            }
        }
    }
}
