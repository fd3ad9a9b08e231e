/*
 * Wraps an Android TextToSpeech engine for speaking text. The constructor starts the engine, and
 * onInit later marks it ready and records the installed engine names in a static list that
 * selectEngine indexes. setupListener must run after construction so that finished utterances
 * reach the SpeakListener with the last text and chunk size. speak normalizes the text and flushes
 * the queue, while audio focus is requested on Android O and later and given up in stop and
 * release. Pitch and rate are given as percentages and sent to the engine divided by 100.
 */
package app.catalog;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.Locale;

@SuppressWarnings("deprecation")
public class TextSpeaker {
    /**
     * onLanguageSet and onLanguageMissing come from applyLocale, onUtteranceDone from the progress
     * listener's onDone, and onPause and onStop from audio focus loss while speaking.
     */
    public interface SpeakListener {
        void onLanguageSet(boolean showMsg);
        void onLanguageMissing();
        // size: tamaño del fragmento de texto enviado. 0=fragmento entero
        void onUtteranceDone(String lastText, int size);
        void onPause(); // pausar
        void onStop(); // parar
    }
    // array con la configuración buffer de segmentación de texto para pronunciación
    private final CharBuffer textBuffer = new CharBuffer();
    // buffer temporal de normalización de texto
    private final CharBuffer outBuffer = new CharBuffer();


    private AudioManager audioManager = null;
    private TextToSpeech tts = null;
    private String utterancePrefix = "";
    /**
     * -1 means nothing has been applied yet; since valid values start at 50, the first accepted
     * setPitch or setSpeechRate always reaches the engine.
     */
    private int pitch = -1;
    private int speechRate = -1;
    private boolean ready = false;
    private boolean speaking = false;
    private String lastText = "";
    private SpeakListener listener = null;
    private boolean hasAudioFocus = false;
    private AudioFocusRequest focusRequest = null;
    /**
     * Off by default, so a focus change then only clears hasAudioFocus and never calls the
     * listener.
     */
    private boolean focusEnabled = false;
    /**
     * Created in setupListener and null until then; it is passed to every speak call.
     */
    private Bundle params = null;
    private boolean initialized = false;

    /**
     * Static, so all speakers share it. setChunkSize clamps it to 0..2000, for example turning -5
     * into 0 and 5000 into 2000.
     */
    private static int chunkSize = 300;
    // Tamaño del último texto segmentado enviado para pronunciación (0=texto completo)
    private static int lastChunkSize = 300;

    /** The engine new speakers use (a package name); empty for the system's default. */
    private static String engine = "";
    /** The engines the last speaker found installed, in the order selectEngine counts them. */
    private static final java.util.List<String> engines = new java.util.ArrayList<>();

    /**
     * Null is stored as "", which the constructor treats as the system default engine. Only
     * speakers built after this call use the new value.
     */
    public static void setEngine(String name) { engine = name == null ? "" : name; }
    public static String getEngine() { return engine; }
    /**
     * The index counts into the names recorded by the most recent successful onInit. An index
     * outside that list is ignored.
     */
    public static void selectEngine(int index) {
        if (index >= 0 && index < engines.size()) engine = engines.get(index);
    }

    public static int getChunkSize() { return chunkSize; }
    public static void setChunkSize(int chunksize) {
        if (chunksize < 0) chunksize = 0;
        if (chunksize > 2000) chunksize = 2000;
        chunkSize = chunksize;
    }

    @SuppressWarnings({"deprecation","java:S1874"})
    public TextSpeaker(Context context) {
        try {
            lastText = "";
            initialized = false;
            // The constructor returns before the engine reports back, so isReady stays false until
            // onInit sees SUCCESS.
            tts = engine.isEmpty() ? new TextToSpeech(context, this::onInit) : new TextToSpeech(context, this::onInit, engine);
        } catch (Exception ignored) {
            initialized = false;
        }
    }

    /**
     * On success the static engine list is cleared and refilled from this engine, so it reflects
     * only the latest initialized speaker. Any other status leaves both initialized and ready
     * false.
     */
    private void onInit(int status) {
        try {
            if (status == TextToSpeech.SUCCESS) {
                initialized = true;
                engines.clear();
                for (TextToSpeech.EngineInfo info : tts.getEngines()) engines.add(info.name);
                setReady(true);
            } else {
                initialized = false;
                setReady(false);
            }
        } catch (Exception ignored) {
            initialized = false;
        }
    }

    private void onAudioFocusChange(int focus) {
        // The flag is cleared before the enabled check, so after any focus change the next
        // requestFocus builds a fresh request, even while handling is disabled.
        hasAudioFocus = false;
        // Si está deshabilitado, salir
        if (!focusEnabled) return;
        try {
            switch (focus) {
                // Ha recuperado el foco
                case AudioManager.AUDIOFOCUS_GAIN: break;

                // Ha perdido el foco
                case AudioManager.AUDIOFOCUS_LOSS:
                    if (this.isSpeaking() && (listener!=null))
                        listener.onStop();
                    break;

                // Ha perdido el foco temporalmente
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    if (this.isSpeaking() && (listener!=null))
                        listener.onPause();
                    break;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Every branch returns true, and below Android O nothing is requested at all. hasAudioFocus is
     * set before the request is sent, so repeated calls return early until a focus change, stop or
     * release clears it.
     */
    public boolean requestFocus(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                if (audioManager == null)
                    audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                if (hasAudioFocus) return true;
                hasAudioFocus = true;

                AudioAttributes attr = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build();
                AudioManager.OnAudioFocusChangeListener focusListener = this::onAudioFocusChange;
                AudioFocusRequest request = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(attr).setAcceptsDelayedFocusGain(true)
                        .setOnAudioFocusChangeListener(focusListener).build();
                focusRequest = request;
                audioManager.requestAudioFocus(request);
                return true;
            } catch(Exception ignored) {
                hasAudioFocus = false;
                return true;
            }
        }
        return true;
    }

    /**
     * Returns silently before Lollipop or while not ready. lastText keeps the caller's
     * unnormalized text, and lastChunkSize becomes 0 when countTrailingLineBreaks finds none. If
     * normalization throws, the second block still speaks the text as it stood.
     */
    private void speakInternal(String text, int queueMode) {
        try {
            if (AppUtils.isPreLollipop()) return;
            if (!isReady()) return;

            lastChunkSize = getChunkSize();
            lastText = text;
            textBuffer.setStr(text);
            if (AppUtils.countTrailingLineBreaks(textBuffer) <= 0) lastChunkSize = 0;
            text = AppUtils.normalizeText(outBuffer, textBuffer).trim();
        }catch(Exception ignored) {
        }
        
        try {
            // speaking is raised before the call and cleared only if speak throws.
            speaking = true;
            // The current time in milliseconds makes each utterance ID differ from earlier ones
            // with the same prefix.
            String utteranceId = utterancePrefix + "-" + System.currentTimeMillis();
            this.tts.speak(text, queueMode, params, utteranceId);
        }catch(Exception e) {
            speaking = false;
        }
    }

    public void speak(String text) {
        // QUEUE_FLUSH drops whatever was still queued, so each call replaces the previous speech.
        speakInternal(text,TextToSpeech.QUEUE_FLUSH);
    }

    /**
     * The flag and the stored request are cleared even when nothing could be handed back, so the
     * next requestFocus starts over.
     */
    private void abandonFocus() {
        hasAudioFocus = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && audioManager != null && focusRequest != null) {
            try {
                audioManager.abandonAudioFocusRequest(focusRequest);
            } catch(Exception ignored) {}
        }
        focusRequest = null;
    }

    /**
     * Unlike release, this keeps the engine, so speak can be used again afterwards.
     */
    public void stop() {
        speaking = false;
        abandonFocus();
        if (tts==null) return;
        try {
            tts.stop();
        } catch(Exception ignored) {}
    }
    /**
     * After this, tts is null, so isReady and isSpeaking report false, and a new TextSpeaker is
     * needed to speak again. The assignment after the try also covers a throwing shutdown.
     */
    public void release() {
        speaking = false;
        abandonFocus();
        if (tts==null) return;
        try {
            tts.stop();
            tts.shutdown();
            tts = null;
        } catch(Exception ignored) {}
        tts = null;
        try {
            if (params != null) params.clear();
        }catch(Exception ignored) {}
        params = null;
    }

    public void halt() { stop(); }
    public boolean isReady() {
        if (tts==null) ready=false;
        return ready;
    }
    public TextToSpeech getTts() {
        return this.tts;
    }
    /**
     * utterancePrefix is built from the context's hash and package name. params is created before
     * the engine is touched, so it exists even when tts is null and the listener call throws.
     */
    public void setupListener(Context context) {
        try {
            lastText = "";
            utterancePrefix = context.hashCode() + "-" + context.getPackageName();
            params = new Bundle();
            params.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utterancePrefix);
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onAudioAvailable(String s, byte[] bytes) {
                    try {
                        super.onAudioAvailable(s, bytes);
                    }catch(Exception ignored) {}
                }
                @Override
                public void onBeginSynthesis(String s, int i, int i1, int i2) {
                    try {
                        super.onBeginSynthesis(s, i, i1, i2);
                    }catch(Exception ignored) {}
                }

                @Override
                public void onDone(String s) {
                    try {
                        setSpeaking(false);
                        if (listener != null)
                            listener.onUtteranceDone(lastText,lastChunkSize);
                    }catch(Exception ignored) {}
                }

                @Override
                public void onError(String s) {
                    try {
                        setSpeaking(false);
                    }catch(Exception ignored) {}
                }
                @Override
                public void onRangeStart(String s, int i, int i1, int i2) {
                    try {
                        super.onRangeStart(s, i, i1, i2);
                    }catch(Exception ignored) {}
                }
                @Override
                public void onStart(String s) {
                    try {
                        setSpeaking(true);
                    }catch(Exception ignored) {}
                }
                @Override
                public void onStop(String s, boolean interrupt) {
                    try {
                        setSpeaking(false);
                        super.onStop(s, interrupt);
                    }catch (Exception ignored) {};
                }

                @Override
                public void onError(String s, int errorCode) {
                    try {
                        setSpeaking(false);
                        super.onError(s, errorCode);
                    }catch(Exception ignored) {}
                }
            });
        }catch (Exception ignored) {}
    }

    public boolean isInitialized() { return initialized; }

    public boolean isSpeaking() {
        if (tts==null) {
            speaking = false;
            return false;
        }
        return speaking;
    }

    private void setSpeaking(boolean isSpeaking) {
    }

    /**
     * A null engine forces the state false, and becoming not ready also clears speaking.
     */
    public void setReady(boolean state) {
        if (tts==null) state = false;
        this.ready = state;
        if (!state) speaking = false;
    }

    /**
     * Seven codes map to fixed locales. Others go through forLanguageTag on Lollipop and later, an
     * empty code uses the default locale, and a null code or an unmapped code before Lollipop also
     * falls back to the default.
     */
    public boolean setLanguageByCode(String langCode,boolean showMessage) {
        Locale locale = null;
        try {
            langCode = langCode.toLowerCase();
            if (!langCode.isEmpty()) {
                switch (langCode) {
                    case "ja": locale = Locale.JAPANESE; break;
                    case "it": locale = Locale.ITALIAN; break;
                    case "fr": locale = Locale.FRENCH; // Francia
                        break;
                    case "de": locale = Locale.GERMAN; break;
                    case "zh": locale = Locale.SIMPLIFIED_CHINESE;break; // Chino simplificado
                    case "ko": locale = Locale.KOREAN; break;
                    case "en": locale = Locale.ENGLISH; break;
                    default:
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                            locale = Locale.forLanguageTag(langCode);
                }
            } else {
                locale = Locale.getDefault();
            }
        } catch(Exception ignored){
        }
        // Si no se puede convertir el idioma, usar el del sistema
        if (locale == null)
            locale = Locale.getDefault();
        return applyLocale(locale, showMessage);
    }

    /**
     * ValueHolder gets -90 before the attempt and on failure, and 0 on success. Only
     * LANG_MISSING_DATA counts as failure. A null engine throws into the failure path, which
     * clears ready, stops any engine and calls onLanguageMissing.
     */
    public boolean applyLocale(Locale locale, boolean showMessage) {
        try {
            ValueHolder.setValue(-90);
            if (locale == null)
                locale = Locale.getDefault();
            if (this.tts.setLanguage(locale) != TextToSpeech.LANG_MISSING_DATA) {
                ValueHolder.setValue(0);
                setReady(true);
                if (listener!=null) {
                    listener.onLanguageSet(showMessage);
                }
                return true;
            }
            ValueHolder.setValue(-90);
        }catch(Exception ignored) {}

        try {
            setReady(false);
            if (this.tts != null) {
                setSpeaking(false);
                tts.stop();
            }
            if (listener!=null) {
                listener.onLanguageMissing();
            }
        } catch(Exception ignored) {}
        return false;
    }

    public void setFocusEnabled(boolean value) { focusEnabled = value; }
    public void setListener(SpeakListener listener) { this.listener = listener; }

    // valores para pitch de 50 a 200, 100 por defecto
    public void setPitch(int pitch) {
        if (!isReady()) return;
        if (tts==null) return;
        if (pitch < 50) return;
        if (pitch > 200) return;
        if (this.pitch == pitch) return;
        this.pitch = pitch;
        float pitchValue = pitch / 100.0f;
        try {
            tts.setPitch(pitchValue);
        }catch(Exception ignored) {}
    }
    // velocidad de voz 50 lento, 100=valor por defecto, 500=rápido
    public void setSpeechRate(int speechRate) {
        if (!isReady()) return;
        if (tts==null) return;
        if (speechRate < 50) return;
        if (speechRate > 500) return;
        if (this.speechRate == speechRate) return;
        this.speechRate = speechRate;
        float rateValue = speechRate / 100.0f;
        try {
            tts.setSpeechRate(rateValue);
        }catch(Exception ignored) { }
    }
}
