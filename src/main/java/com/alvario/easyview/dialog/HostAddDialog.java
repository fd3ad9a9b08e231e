/*
 * Adds or edits one server profile for a given protocol. The constructor copies an existing
 * profile into the form, or creates a new one with protocol defaults. It then shows or hides form
 * sections for FTP, SFTP, SMB, WebDAV or OneDrive and wires the buttons. On OK, readDevice builds
 * a fresh ServerProfile from the form and validates each field in turn. A valid profile is passed
 * to Callback.onSave, and a true result closes the dialog. Cancel and back both report
 * onCancelled. The help link opens a protocol-specific page.
 */
package com.alvario.easyview.dialog;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.catalog.AppUtils;
import app.catalog.ServerProfile;
import app.catalog.ServerProfile.Protocol;

import com.alvario.easyview.R;

public class HostAddDialog extends BaseDialog {
    private static final DialogStyle style = DialogStyle.DARK;

    public interface Callback {
        boolean onSave(HostAddDialog dialog, ServerProfile deviceCurr);
        void onCancelled(HostAddDialog dlg);
    }
    /**
     * The profile shown in the form; onOkClicked replaces it with whatever readDevice returns.
     */
    private ServerProfile device = null;
    private Protocol protocol = Protocol.FTP;
    private final Callback callback;
    /**
     * Position given by the caller. readDevice sets it to -1 whenever it assigns a new name.
     */
    private int index = -1;

    @SuppressLint("InflateParams")
    public HostAddDialog(final AppCompatActivity activity, ServerProfile deviceCurr, Protocol targetProtocol, int itemIndex, final Callback callback) {
        super(activity, R.layout.dialog_host_add, 0, style, false);
        this.callback = callback;

        device = deviceCurr;
        protocol = targetProtocol;
        index = itemIndex;

        // Temporary profile used only to get the protocol's display name for the title, before
        // device is known to exist.
        final ServerProfile deviceId = new ServerProfile();
        deviceId.setProtocol(protocol);
        String title = deviceId.getProtocolName() + " " + AppUtils.getStringResource(activity, R.string.add);
        String seq = "";

        // New profile: SFTP gets port 22, SMB and SMB2 get 0, WebDAV gets 80, and FTP keeps the
        // ServerProfile default.
        if (device == null) {
            device = new ServerProfile();
            device.setProtocol(protocol);

            if (protocol == Protocol.SFTP) {
                device.setPort(22);
            } else if (protocol == Protocol.SMB || protocol == Protocol.SMB2) {
                device.setPort(0);
            } else if (protocol == Protocol.WEBDAV) {
                device.setPort(80);
            }
        } else {
            // Edit mode titles the dialog as protocol name, the edit string, ": " and the user.
            // seq holds the existing name, so readDevice keeps it instead of minting a timestamp.
            title = deviceId.getProtocolName() + " " + AppUtils.getStringResource(activity, R.string.edit);
            title += ": " + device.getUser();
            seq = device.getName();
        }

        // The in-layout title is hidden; the same text appears through setTitle on the builder.
        AppUtils.hideViewGone(view.findViewById(R.id.txtDeviceTitle));
        AppUtils.setTextIfChanged(view.findViewById(R.id.txtDeviceTitle), title);
        AppUtils.setTextIfChanged(view.findViewById(R.id.txtDeviceSeq), seq);

        // This field mapping is shared with readDevice: name field to user, password field to
        // account, passive box to passive, anonymous box to anonymous. Change both sides together.
        AppUtils.setTextIfChanged(view.findViewById(R.id.edDeviceName), device.getUser());
        AppUtils.setTextIfChanged(view.findViewById(R.id.edDeviceHost), device.getHost());
        // The int port is turned into text here; readDevice parses it back with setPortText.
        AppUtils.setTextIfChanged(view.findViewById(R.id.edDevicePort), ""+device.getPort());
        AppUtils.setTextIfChanged(view.findViewById(R.id.edDeviceUserID), device.getLogin());
        AppUtils.setTextIfChanged(view.findViewById(R.id.edDeviceUserPW), device.getAccount());
        AppUtils.setTextIfChanged(view.findViewById(R.id.edDeviceInitPath), device.getPath());
        // The encoding id doubles as a spinner position, and readDevice stores the selected
        // position back as the id.
        AppUtils.selectSpinnerItem((Spinner) view.findViewById(R.id.spinDeviceEncode), device.getEncodingId());
        AppUtils.setCheckedSafe((CheckBox) view.findViewById(R.id.chkDevicePassive), device.isPassive());
        AppUtils.setCheckedSafe((CheckBox) view.findViewById(R.id.chkDeviceAnonymous), device.isAnonymous());

        // FTP and SFTP show every section; only the passive checkbox differs. Protocols with no
        // branch here, such as GDRIVE and DROPBOX, keep the visibility the layout defines.
        if (protocol == Protocol.FTP || protocol == Protocol.SFTP) {
            AppUtils.showView(view.findViewById(R.id.layout_Host));
            AppUtils.showView(view.findViewById(R.id.layout_HostHelp));
            AppUtils.showView(view.findViewById(R.id.layout_UserPass));
            AppUtils.showView(view.findViewById(R.id.chkDeviceAnonymous));
            AppUtils.showView(view.findViewById(R.id.layout_InitPath));
            AppUtils.showView(view.findViewById(R.id.layout_HostOption));

            AppUtils.setTextResource(view.findViewById(R.id.txtHost_Help), R.string.ftp_host_help);
            AppUtils.setTextResource(view.findViewById(R.id.txtDeviceInitPath), R.string.ftp_init_path);

            if (protocol == Protocol.FTP) {
                AppUtils.showView(view.findViewById(R.id.chkDevicePassive));
                AppUtils.setViewEnabled(view.findViewById(R.id.spinDeviceEncode), true);
            } else {
                AppUtils.hideViewGone(view.findViewById(R.id.chkDevicePassive));
                AppUtils.setViewEnabled(view.findViewById(R.id.spinDeviceEncode), true);
            }
        } else if (protocol == Protocol.SMB || protocol == Protocol.SMB2) {
            AppUtils.showView(view.findViewById(R.id.layout_Host));
            AppUtils.showView(view.findViewById(R.id.layout_HostHelp));
            AppUtils.showView(view.findViewById(R.id.layout_UserPass));
            AppUtils.hideViewGone(view.findViewById(R.id.chkDeviceAnonymous));
            AppUtils.showView(view.findViewById(R.id.layout_InitPath));
            AppUtils.hideViewGone(view.findViewById(R.id.layout_HostOption));

            AppUtils.setTextResource(view.findViewById(R.id.txtHost_Help), R.string.ftp_host_help_smb);
            AppUtils.setTextResource(view.findViewById(R.id.txtDeviceInitPath), R.string.ftp_share_path);
        } else if (protocol == Protocol.WEBDAV) {
            AppUtils.showView(view.findViewById(R.id.layout_Host));
            AppUtils.showView(view.findViewById(R.id.layout_HostHelp));
            AppUtils.showView(view.findViewById(R.id.layout_UserPass));
            AppUtils.hideViewGone(view.findViewById(R.id.chkDeviceAnonymous));
            AppUtils.showView(view.findViewById(R.id.layout_InitPath));
            AppUtils.hideViewGone(view.findViewById(R.id.layout_HostOption));

            AppUtils.setTextResource(view.findViewById(R.id.txtHost_Help), R.string.ftp_host_help);
            AppUtils.setTextResource(view.findViewById(R.id.txtDeviceInitPath), R.string.ftp_init_path);
        } else if (protocol == Protocol.ONEDRIVE) {
            AppUtils.hideViewGone(view.findViewById(R.id.layout_Host));
            AppUtils.hideViewGone(view.findViewById(R.id.layout_HostHelp));
            AppUtils.hideViewGone(view.findViewById(R.id.layout_UserPass));
            AppUtils.hideViewGone(view.findViewById(R.id.chkDeviceAnonymous));
            AppUtils.hideViewGone(view.findViewById(R.id.layout_InitPath));
            AppUtils.hideViewGone(view.findViewById(R.id.layout_HostOption));

            AppUtils.setTextResource(view.findViewById(R.id.txtHost_Help), R.string.ftp_host_help);
            AppUtils.setTextResource(view.findViewById(R.id.txtDeviceInitPath), R.string.ftp_init_path);

            device.setHost("onedrive");
            AppUtils.setTextIfChanged(view.findViewById(R.id.edDeviceHost), device.getHost());
        } else if (protocol == Protocol.ONEDRIVE_BIZ) {
            AppUtils.hideViewGone(view.findViewById(R.id.layout_Host));
            AppUtils.hideViewGone(view.findViewById(R.id.layout_HostHelp));
            AppUtils.hideViewGone(view.findViewById(R.id.layout_UserPass));
            AppUtils.hideViewGone(view.findViewById(R.id.chkDeviceAnonymous));
            AppUtils.hideViewGone(view.findViewById(R.id.layout_InitPath));
            AppUtils.hideViewGone(view.findViewById(R.id.layout_HostOption));

            AppUtils.setTextResource(view.findViewById(R.id.txtHost_Help), R.string.ftp_host_help);
            AppUtils.setTextResource(view.findViewById(R.id.txtDeviceInitPath), R.string.ftp_init_path);

            device.setHost("onebiz");
            AppUtils.setTextIfChanged(view.findViewById(R.id.edDeviceHost), device.getHost());
        }

        final Button btnCancel = (Button) view.findViewById(R.id.btnDeviceAdd_Cancel);
        if (btnCancel != null) {
            btnCancel.setOnClickListener(v -> onCancelClicked(v));
        }
        final Button btnOk = (Button) view.findViewById(R.id.btnDeviceAdd_Ok);
        if (btnOk != null) {
            // The activity is passed on so readDevice can show its invalid-character toasts.
            btnOk.setOnClickListener(v -> onOkClicked(activity, v));
        }
        final TextView btnHostHelp = (TextView) view.findViewById(R.id.txtHost_Help_Button);
        if (btnHostHelp != null) {
            btnHostHelp.setOnClickListener(v -> showHelp(v));
        }

        // The cancel listener covers back and touch-outside. dismiss() from the buttons does not
        // fire it, so onCancelClicked reports the cancel itself.
        alertDialog = getBuilder()
                .setTitle(title)
                .setOnCancelListener(dialogInterface -> onDialogCancel(dialogInterface))
                .create();

        // set view directly
        alertDialog.setView(view);

        // set button
        ImageButton imgbtnClose = (ImageButton) view.findViewById(R.id.btnFolderListClose);
        if (imgbtnClose != null) {
            // The close icon only dismisses; the callback is not told.
            imgbtnClose.setOnClickListener(v -> closeDialog(v));
        }
    }

    /**
     * Picks a help page by protocol. OneDrive and any protocol not listed fall back to the app
     * home page.
     */
    private void showHelp(View view) {
        try {
            String url = AppUtils.getStringResource(view.getContext(), R.string.app_home);

            if (protocol == Protocol.FTP) {
                url = AppUtils.getStringResource(view.getContext(), R.string.help_url_ftp);
            } else if (protocol == Protocol.SFTP) {
                url = AppUtils.getStringResource(view.getContext(), R.string.help_url_sftp);
            } else if (protocol == Protocol.SMB || protocol == Protocol.SMB2) {
                url = AppUtils.getStringResource(view.getContext(), R.string.help_url_smb);
            } else if (protocol == Protocol.GDRIVE) {
                url = AppUtils.getStringResource(view.getContext(), R.string.help_url_gdrive);
            } else if (protocol == Protocol.DROPBOX) {
                url = AppUtils.getStringResource(view.getContext(), R.string.help_url_dropbox);
            } else if (protocol == Protocol.WEBDAV) {
                url = AppUtils.getStringResource(view.getContext(), R.string.help_url_webdav);
            }

            AppUtils.openUrl(view.getContext(), url);
        } catch (Exception e) {
            //
        }
    }

    private void onDialogCancel(DialogInterface dlg) {
        try {
            if (callback != null) {
                callback.onCancelled(this);
            }
        } catch (Exception e) {
            //
        }
    }

    private void closeDialog(View view) {
        try {
            alertDialog.dismiss();
        } catch (Exception e) {
            //
        }
    }

    /**
     * Builds a new profile from the form rather than editing device. It returns null at the first
     * missing view or failed check. Only the invalid-character checks show a toast; the other
     * failures simply leave the dialog open.
     */
    private ServerProfile readDevice(final AppCompatActivity activity) {
        try {
            final ServerProfile deviceNew = new ServerProfile();
            deviceNew.setProtocol(protocol);

            TextView txtDeviceSeq = (TextView) view.findViewById(R.id.txtDeviceSeq);
            if (txtDeviceSeq == null) return null;
            deviceNew.setName(txtDeviceSeq.getText().toString());

            // 순번이 없으면 새로 부여
            if (deviceNew.getName().isEmpty() || deviceNew.getName().equals("0")) {
                // -1 marks the entry as new whenever it has no usable name yet.
                index = -1;
                deviceNew.setName(ServerProfile.currentTimestamp());
            }

            // 사용자 계정 필수
            EditText edDeviceName = (EditText) view.findViewById(R.id.edDeviceName);
            if (edDeviceName == null || edDeviceName.getText().toString().isEmpty()) {
                return null;
            }
            deviceNew.setUser(edDeviceName.getText().toString());

            // 사용자 계정 중 경로가 포함되면 오류
            final String txt = edDeviceName.getText().toString();
            // Examples: "/x", "#x" and "a/b" are all rejected here.
            if (txt.startsWith("/") || txt.startsWith("#") || txt.contains("/")) {
                AppUtils.showToastRes(activity, R.string.msg_invalid_char);
                return null;
            }
            // 사용자 계정의 마지막 글자가 특수문자이면 오류
            final String lastChar = AppUtils.lastChar(txt);
            // Example: "home#" passes the check above but fails here on its trailing "#".
            if (!lastChar.isEmpty()) {
                if (lastChar.equals("/") || lastChar.equals("#")) {
                    AppUtils.showToastRes(activity, R.string.msg_invalid_char);
                    return null;
                }
            }

            EditText edDevicePort = (EditText) view.findViewById(R.id.edDevicePort);
            if (edDevicePort == null) return null;
            // The port text is parsed inside setPortText.
            deviceNew.setPortText(edDevicePort.getText().toString());

            EditText edDeviceInitPath = (EditText) view.findViewById(R.id.edDeviceInitPath);
            if (edDeviceInitPath == null) return null;
            deviceNew.setPath(edDeviceInitPath.getText().toString());

            CheckBox chkDeviceAnonymous = (CheckBox) view.findViewById(R.id.chkDeviceAnonymous);
            if (chkDeviceAnonymous == null) return null;
            // Read before the ID and password checks, because it decides whether they may be
            // empty.
            deviceNew.setAnonymous(chkDeviceAnonymous.isChecked());

            EditText edDeviceUserID = (EditText) view.findViewById(R.id.edDeviceUserID);
            if (edDeviceUserID == null) return null;
            // 익명 접속이면 빈 사용자계정 허용
            if (deviceNew.isAnonymous() == false && edDeviceUserID.getText().toString().isEmpty()) return null;
            deviceNew.setLogin(edDeviceUserID.getText().toString());

            EditText edDeviceUserPW = (EditText) view.findViewById(R.id.edDeviceUserPW);
            if (edDeviceUserPW == null) return null;
            // 익명 접속이면 빈 암호 허용
            if (deviceNew.isAnonymous() == false && edDeviceUserPW.getText().toString().isEmpty()) return null;
            deviceNew.setAccount(edDeviceUserPW.getText().toString());

            Spinner spinDeviceEncode = (Spinner) view.findViewById(R.id.spinDeviceEncode);
            if (spinDeviceEncode == null) return null;
            deviceNew.setEncodingId(spinDeviceEncode.getSelectedItemPosition());

            CheckBox chkDevicePassive = (CheckBox) view.findViewById(R.id.chkDevicePassive);
            if (chkDevicePassive == null) return null;
            deviceNew.setPassive(chkDevicePassive.isChecked());

            EditText edDeviceHost = (EditText) view.findViewById(R.id.edDeviceHost);
            // Host is checked last. For OneDrive it is already filled by the constructor.
            if (edDeviceHost == null || edDeviceHost.getText().toString().isEmpty()) return null;
            deviceNew.setHost(edDeviceHost.getText().toString());

            return deviceNew;
        } catch (Exception e) {
            //
        }
        // Any exception during reading counts as invalid input.
        return null;
    }

    // 취소버튼
    private void onCancelClicked(View view) {
        // Notifies first, then closes. dismiss() alone would not reach onDialogCancel.
        try {
            if (callback != null) {
                callback.onCancelled(this);
            }
        } catch (Exception e) {
            //
        }

        if (alertDialog != null) {
            alertDialog.dismiss();
        }
    }

    // 확인버튼
    private void onOkClicked(final AppCompatActivity activity, View view) {
        try {
            if (callback != null) {
                // On invalid input, device becomes null and the early return keeps the dialog open
                // for correction.
                device = readDevice(activity);
                if (device == null) return;

                // A false result from onSave also keeps the dialog open.
                if (callback.onSave(this, device) == false) {
                    return;
                }
            }
        } catch (Exception e) {
            //
        }

        // Reached when there is no callback, after a successful save, or after an exception.
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
    }
}
