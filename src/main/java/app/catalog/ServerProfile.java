/*
 * Holds the settings of one remote connection (protocol, text encoding, host, port, path and login
 * details) and converts them to and from one line of text. encodeProfile writes the name, a U+0001
 * separator, then tab-terminated fields; parseInto resets a profile and feeds those fields back
 * through the setters. The setters normalise what they store: paths lose leading slashes, ports
 * are clamped and defaulted by protocol, hosts may be split as URLs, and a login on a cloud
 * protocol rewrites user, host, account and name. The protocol must therefore be set before port
 * or login.
 */
package app.catalog;

import java.util.Locale;

public class ServerProfile
{
    /**
     * Each protocol carries the numeric code stored in serialized profiles; NONE is the only
     * negative one.
     */
    public enum Protocol
    {
        NONE  (-1),
        FILE  (0),
        FTP   (1),
        SMB   (2),
        SMB2  (3),
        GDRIVE(4),
        DROPBOX(5),
        SFTP(6),
        WEBDAV(7),
        ONEDRIVE(8),
        CACHE(9),
        ICON(10),
        APP(11),
        ONEDRIVE_BIZ(12);

        private int code = 0;

        Protocol(int code)
        {
            this.code = code;
        }
        //==========================================================================================
        public static Protocol fromCode(int code)
        {
            for(Protocol item : values())
            {
                if(item.code == code)
                {
                    return(item);
                }
            }
            // An unmatched code such as 99 falls back to FILE, not NONE.
            return(Protocol.FILE);
        }
        //==========================================================================================
        public int getCode()
        {
            return(this.code);
        }
        //==========================================================================================
    }

    public enum Encoding
    {
        UTF8      (0),
        UNICODE   (1),
        UNICODE_BE(2),
        EUC_KR    (3),
        ISO_8859_1(4);

        private int code = 0;

        Encoding(int code)
        {
            this.code = code;
        }
        //==========================================================================================
        public static Encoding fromCode(int code)
        {
            for(Encoding item : Encoding.values())
            {
                if(item.code == code)
                {
                    return(item);
                }
            }
            // Unknown codes fall back to UTF8.
            return(UTF8);
        }
        //==========================================================================================
        public int getCode()
        {
            return(this.code);
        }
        //==========================================================================================
        public String getCharsetName()
        {
            String result = "UTF-8";
            // The switch uses the numeric code, so UNICODE gives UTF-16 and EUC_KR gives ms949;
            // every other code, UTF8 included, gives UTF-8.
            switch (this.code)
            {
                case 2  : result = "UTF-16BE";    break;
                case 1  : result = "UTF-16";      break;
                case 3  : result = "ms949";       break;
                case 4  : result = "ISO-8859-1";  break;
                default : result = "UTF-8";       break;
            }
            return (result);
        }
    }

    private String name           = "";
    /**
     * These defaults are overwritten by reset, which the constructor calls.
     */
    private ServerProfile.Protocol protocol = Protocol.FTP;
    /**
     * setProtocolId stores the raw code here even when it maps to FILE, so an id of 99 is written
     * back as 99.
     */
    private int protocolId    = 0;
    private Encoding encoding = Encoding.UTF8;
    private int encodingId = 0;
    private String user = "";
    private String host = "";
    private int port = 0;
    private String path = "";
    private String login = "";
    private String account = "";
    private boolean anonymous = false;
    private boolean passive = true;

    /**
     * The name is split from the fields at U+0001, and fields are split at tab, so stored values
     * must not contain either character.
     */
    private static final String sectionSeparator = String.format("%c", 1);
    private static final String fieldSeparator   = String.format("%c", 9);
    //==============================================================================================
    public ServerProfile()
    {
        reset();
    }
    //==============================================================================================
    public static String currentTimestamp()
    {
        // Milliseconds since the epoch as text, used wherever a name would otherwise be empty.
        return(String.valueOf(System.currentTimeMillis()));
    }
    //==============================================================================================
    public static String encodeProfile(final String name, final String user, final int protocolId,
                                       final int encodingId, final String host, final int port,
                                       final String login, final String account, final boolean anonymous,
                                       final boolean passive, final String path)
    {
        // A null or empty name is replaced by the current timestamp, so every encoded profile has
        // a key.
        String key = (((name == null) || (name.isEmpty())) ? currentTimestamp() : name);
        Locale locale = Locale.getDefault();


        // Order is key, U+0001, then user, protocolId, encodingId, host, port, login, account,
        // anonymous as 1 or 0, passive as 1 or 0 and path, each followed by a tab; splitting that
        // at tab gives eleven pieces, the last one empty.
        return (String.format(locale,"%s", key) +
                String.format(locale,"%s", sectionSeparator) +
                String.format(locale,"%s", user) +
                String.format(locale,"%s", fieldSeparator) +
                String.format(locale,"%d", protocolId) +
                String.format(locale,"%s", fieldSeparator) +
                String.format(locale,"%d", encodingId) +
                String.format(locale,"%s", fieldSeparator) +
                String.format(locale,"%s", host) +
                String.format(locale,"%s", fieldSeparator) +
                String.format(locale,"%d", port) +
                String.format(locale,"%s", fieldSeparator) +
                String.format(locale,"%s", login) +
                String.format(locale,"%s", fieldSeparator) +
                String.format(locale,"%s", account) +
                String.format(locale,"%s", fieldSeparator) +
                String.format(locale,"%d", (anonymous  ? 1 : 0)) +
                String.format(locale,"%s", fieldSeparator) +
                String.format(locale,"%d", (passive ? 1 : 0)) +
                String.format(locale,"%s", fieldSeparator) +
                String.format(locale,"%s", path) +
                String.format(locale,"%s", fieldSeparator));
    }
    //==============================================================================================
    public static ServerProfile parse(String sourceText)
    {
        ServerProfile result = null;

        // Null or empty text gives null instead of a default profile, as does text that parseInto
        // rejects.
        if((sourceText != null) && (!sourceText.isEmpty()))
        {
            result = new ServerProfile();
            if(!parseInto(result, sourceText))
            {
                result = null;
            }
        }
        return(result);
    }
    //==============================================================================================
    public static boolean parseInto(ServerProfile target, String sourceText)
    {
        if(target == null) return (false);

        boolean result = false;

        // Reset first so no fields from an earlier profile survive; fields already set before a
        // rejection stay set.
        target.reset();
        // Only the first section is the name and the second the fields, and any later sections are
        // ignored.
        String[] section = sourceText.split(sectionSeparator, 20);
        // Text without the U+0001 separator gives a single section and is rejected.
        if(section.length >= 2)
        {
            String part;
            target.setName(section[0]);
            part = section[1];
            String[] fields = part.split(fieldSeparator, 20);
            // At least nine fields are needed; path, the tenth, is optional.
            if(fields.length >= 9)
            {
                try
                {
                    target.setUser(fields[0]);
                    // Protocol is applied before port and login because setPort picks 21 or 22
                    // from it and setLogin rewrites fields only for cloud protocols.
                    target.setProtocolIdText(fields[1]);
                    target.setEncodingIdText(fields[2]);
                    // A host written as a URL may set port and path here; the explicit port field,
                    // and the path field when present, override them afterwards.
                    target.setHost(fields[3]);
                    target.setPortText(fields[4]);
                    target.setLogin(fields[5]);
                    // Account is applied after login, so for cloud protocols the account derived
                    // from the login is replaced by this stored field, while user, host and name
                    // keep the login-derived values.
                    target.setAccount(fields[6]);
                    target.setAnonymousText(fields[7]);
                    target.setPassiveText(fields[8]);
                    if(fields.length >= 10)
                    {
                        target.setPath(fields[9]);
                    }
                    result = true;
                }
                catch (Exception e)
                {

                }
            }
        }
        return(result);
    }// parseInto
    //==============================================================================================
    // SET
    public void setEncodingId(final int id)
    {
        this.encodingId = id;
        // An unknown id keeps the raw number in encodingId while encoding falls back to UTF8, so
        // getEncodingName still returns a usable charset.
        this.encoding = Encoding.fromCode(id);
    }
    //==============================================================================================
    public void setEncodingIdText(String text)
    {
        int value = 0;
        try
        {
            // Unparseable text leaves 0, which maps to UTF8.
            value = Integer.parseInt(text);
        }
        catch(Exception e)
        {

        }
        setEncodingId(value);
    }
    //==============================================================================================
    public void setHost(String text)
    {
        // Text with no scheme, slash or colon makes parseUrl return false, and host becomes the
        // text itself.
        if(!parseUrl(text))
        {
            this.host = text;
        }
    }
    //==============================================================================================
    public void setProtocolId(final int id)
    {
        this.protocolId = id;
        this.protocol = Protocol.fromCode(id);
    }
    //==============================================================================================
    public void setProtocolIdText(String text)
    {
        int value = 0;
        try
        {
            // Unparseable text leaves 0, which maps to FILE.
            value = Integer.parseInt(text);
        }
        catch(Exception e)
        {

        }
        setProtocolId(value);
    }
    //==============================================================================================
    public void setProtocol(final Protocol protocol)
    {
        this.protocol = protocol;
        // Keeps protocolId in step with the enum, replacing any raw code set earlier.
        this.protocolId = protocol.getCode();
    }
    //==============================================================================================
    public void setPath(String text)
    {
        if((text == null)||(text.isEmpty()))
        {
            text = "";
        }
        // All leading slashes go, so "//data/in" becomes "data/in"; null becomes empty.
        while(text.startsWith("/"))
        {
            text = text.substring(1);
        }
        this.path = text;
    }
    //==============================================================================================
    public void setUser(final String user)
    {
        // Every slash is removed and leading # characters are stripped, so "#team/a" becomes
        // "teama"; a null argument throws NullPointerException.
        String value = user.replace("/", "");
        while(value.startsWith("#"))
        {
            value = value.substring(1);
        }
        this.user = value;
    }
    //==============================================================================================
    public void setPassiveText(String text)
    {
        boolean passive = false;
        try
        {
            // Only the exact text "0" means false; null also gives false, while an empty string
            // gives true.
            if((text != null) && (!text.equals("0")))
            {
                passive = true;
            }
        }
        catch(Exception e)
        {

        }
        setPassive(passive);
    }
    //==============================================================================================
    public void setPassive(final boolean passive)
    {
        this.passive = passive;
    }
    //==============================================================================================
    public void setPort(final int port)
    {
        // Clamps to 0..65535, then 0 becomes 21 for FTP or 22 for SFTP, so setPort(70000) stores
        // 65535 and setPort(-5) on SFTP stores 22; other protocols keep 0.
        int value = port;
        if(value > 65535)
        {
            value = 65535;
        }
        if(value < 0)
        {
            value = 0;
        }
        if(value == 0)
        {
            if(getProtocol() == Protocol.FTP)
            {
                value = 21;
            }
            else if(getProtocol() == Protocol.SFTP)
            {
                value = 22;
            }
        }
        this.port = value;
    }
    //==============================================================================================
    public void setPortText(String text)
    {
        int value = 0;
        try
        {
            value = Integer.parseInt(text);
        }
        catch(Exception e)
        {

        }
        setPort(value);
    }
    //==============================================================================================
    public void setName(final String name)
    {
        this.name = name;
        // A null or empty name is replaced by a timestamp, so the name is never empty.
        if((this.name == null) || (this.name.isEmpty()))
        {
            this.name = currentTimestamp();
        }
    }
    //==============================================================================================
    public void setLogin(final String login)
    {
        try
        {
            this.login = login;
            // Only these four cloud protocols derive other fields from the login; for the rest the
            // login is stored as given.
            if ((getProtocol() == Protocol.GDRIVE)
            ||  (getProtocol() == Protocol.DROPBOX)
            ||  (getProtocol() == Protocol.ONEDRIVE)
            ||  (getProtocol() == Protocol.ONEDRIVE_BIZ))
            {
                String user = login;
                // Empty text and the literal "null" are ignored; otherwise the part before @
                // becomes user, host and account, so "jo@host" on GDRIVE gives user "jo" and name
                // "gdrive_jo@host", and an @ at position 0 keeps the whole login.
                if ((user != null) && (!user.isEmpty()) && (!user.equals("null")))
                {
                    int spot = user.indexOf('@');
                    if (spot >= 1)
                    {
                        user = user.substring(0, spot);
                    }
                    setUser(user);
                    setHost(user);
                    setAccount(user);
                    // The prefix comes from the same four protocols checked above, and the name
                    // keeps the full login, including the part after @.
                    user = (getProtocol() == Protocol.GDRIVE ? "gdrive_" : (getProtocol() == Protocol.DROPBOX ? "dropbox_" :
                            (getProtocol() == Protocol.ONEDRIVE ? "onedrive_" : (getProtocol() == Protocol.ONEDRIVE_BIZ ? "onebiz_" : ""))));
                    setName(user + login);
                }
            }
        }
        catch(Exception e)
        {

        }
    }
    //==============================================================================================
    public void setAccount(final String account)
    {
        this.account = account;
    }
    //==============================================================================================
    public void reset()
    {
        // Sets a fresh timestamp name and FTP defaults; because the protocol was just set to FTP,
        // the port becomes 21.
        this.name = currentTimestamp();
        this.protocol = Protocol.FTP;
        this.protocolId = protocol.getCode();
        this.user = "";
        this.host = "";
        if(getProtocol() == Protocol.FTP)
        {
            this.port = 21;
        }
        else if(getProtocol() == Protocol.SFTP)
        {
            this.port = 22;
        }
        else
        {
            this.port = 0;
        }
        this.path = "";
        this.login = "";
        this.account = "";
        this.encoding = Encoding.UTF8;
        this.encodingId = this.encoding.getCode();
        this.anonymous = false;
        this.passive = true;
    }
    //==============================================================================================
    public ServerProfile copyFrom(ServerProfile source, final boolean includeName)
    {
        // Without includeName the target keeps its name, unless setLogin renames it for a cloud
        // protocol.
        if(includeName) setName(source.getName());
        // Protocol is copied first so setPort and setLogin below apply the source's protocol
        // rules.
        setProtocolId(source.getProtocolId());
        setUser(source.getUser());
        // Host goes through setHost, and therefore parseUrl, again; the port and path copied next
        // override anything that parse sets.
        setHost(source.getHost());
        setPort(source.getPort());
        setPath(source.getPath());
        setLogin(source.getLogin());
        setAccount(source.getAccount());
        setEncodingId(source.getEncodingId());
        setAnonymous(source.isAnonymous());
        setPassive(source.isPassive());
        return(this);
    }
    //==============================================================================================
    // True when other is a differently named entry with the same protocol, host and login
    public boolean differsFrom(ServerProfile other)
    {
        boolean result = false;
        if(other != null)
        {
            if(!getName().equals(other.getName()))
            {
                if(getProtocolId() == other.getProtocolId())
                {
                    if(getHost().equals(other.getHost()))
                    {
                        if(getLogin().equals(other.getLogin()))
                        {
                            result = true;
                        }
                    }
                }
            }
        }
        return(result);
    }
    //==============================================================================================
    // GET
    public int getEncodingId()
    {
        return(encodingId);
    }
    //==============================================================================================
    public Encoding getEncoding()
    {
        return(encoding);
    }
    //==============================================================================================
    public String getEncodingName()
    {
        return(getEncoding().getCharsetName());
    }
    //==============================================================================================
    public String getHost()
    {
        return(host);
    }
    //==============================================================================================
    public String getDisplayName()
    {
        // Prefixes the user with a protocol tag for GDRIVE, DROPBOX, ONEDRIVE, ONEDRIVE_BIZ and
        // APP; other protocols show the bare user.
        String result = getUser();
        if(getProtocol() == Protocol.GDRIVE)
        {
            result = "gdrive_" + result;
        }
        else if(getProtocol() == Protocol.DROPBOX)
        {
            result = "dropbox_" + result;
        }
        else if(getProtocol() == Protocol.ONEDRIVE)
        {
            result = "onedrive_" + result;
        }
        else if(getProtocol() == Protocol.ONEDRIVE_BIZ)
        {
            result = "onebiz_" + result;
        }
        else if(getProtocol() == Protocol.APP)
        {
            result = "app_" + result;
        }
        return(result);
    }
    //==============================================================================================
    public int getProtocolId()
    {
        return(protocolId);
    }
    //==============================================================================================
    public Protocol getProtocol()
    {
        return(protocol);
    }
    //==============================================================================================
    public String getPath()
    {
        return (path);
    }
    //==============================================================================================
    public String getUser()
    {
        return (user);
    }
    //==============================================================================================
    public int getPort()
    {
        return(port);
    }
    //==============================================================================================
    public String getName()
    {
        return(name);
    }
    //==============================================================================================
    public String getProtocolName()
    {
        // Any protocol not listed, including FILE and the cloud ones, reports "FTP"; SMB and SMB2
        // both report "SMB".
        String result = "FTP";
        if(getProtocol() == Protocol.SFTP)
        {
            result = "SFTP";
        }
        else if(getProtocol() == Protocol.WEBDAV)
        {
            result = "WEBDAV";
        }
        else if((getProtocol() == Protocol.SMB)||(getProtocol() == Protocol.SMB2))
        {
            result = "SMB";
        }
        else if(getProtocol() == Protocol.APP)
        {
            result = "APP";
        }
        return(result);
    }
    //==============================================================================================
    public String getLogin()
    {
        return (login);
    }
    //==============================================================================================
    @Override
    public String toString()
    {
        // Produces the text that parse and parseInto read back.
        return(encodeProfile(getName(), getUser(), getProtocolId(), getEncodingId(), getHost(), getPort(),
                getLogin(), getAccount(), isAnonymous(), isPassive(), getPath()));
    }
    //==============================================================================================
    public String getAccount()
    {
        return (account);
    }
    //==============================================================================================
    public boolean isAnonymous()
    {
        return(this.anonymous);
    }
    //==============================================================================================
    public boolean isPassive()
    {
        return(this.passive);
    }
    //==============================================================================================
    public boolean parseUrl(final String rawUrl)
    {
        boolean result = false;
        // https://
        String protocol = "";
        String url = rawUrl;
        // Peels the input from the left: a scheme up to "//", then the path after the first slash,
        // then the port after the first colon; "nas:2222/home/bob" gives path "home/bob", port
        // 2222, host "nas" and returns true.
        int position = url.indexOf("//");
        if(position >= 0)
        {
            protocol = url.substring(0, position + 2).trim();
            url = url.substring(position + 2);
            url = AppUtils.stripTrailingSlash(url);
            result = true;
        }
        // TEST/user
        String section = "";
        position = url.indexOf("/");
        // position > 0 means a slash at the very start is not taken as a path separator.
        if(position > 0)
        {
            section = url.substring(position + 1);
            url = url.substring(0, position);
            setPath(section);
            result = true;
        }
        // 192.168.0.100:21
        section = "";
        position = url.indexOf(":");
        if(position > 0)
        {
            section = url.substring(position + 1).trim();
            url = url.substring(0, position);
            // The port goes through setPortText, so a non-numeric port becomes 0 and then the
            // protocol default.
            setPortText(section);
            result = true;
        }
        String source = url;
        String newHost = "";
        // only an https:// prefix is kept on the host
        if((protocol.isEmpty()) || (protocol.equalsIgnoreCase("https://")))
        {
            newHost = protocol;
        }
        newHost = newHost + source;
        // Host is overwritten here even when the method returns false.
        this.host = newHost;
        return(result);
    }
    //==============================================================================================
    public void setAnonymousText(String text)
    {
        boolean result = false;
        try
        {
            // Same rule as setPassiveText: anything but "0" is true, and null is false.
            if ((text != null) && (!text.equals("0")))
            {
                result = true;
            }
        } catch (Exception e)
        {

        }
        this.setAnonymous(result);
    }
    //==============================================================================================
    public void setAnonymous(final boolean anonymous)
    {
        this.anonymous = anonymous;
    }
    //==============================================================================================
}
