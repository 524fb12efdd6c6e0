/*
 * Holds a fixed table from exact Android package names to a category label and the set of
 * dangerous permissions that category is expected to hold, plus a table of readable permission
 * labels. Both tables are built once, when the object is first used. They key on full
 * "android.permission." strings taken from the private constants, so the two tables spell each
 * name the same way. plainLabel reads PLAIN_LABELS and, for names it lacks, builds a label from
 * the text itself, so it returns a string for any input.
 */
package ai.garmerix.guardian.detectors

/**
 * Mapping of well-known packages -> the dangerous permissions that category of
 * app plausibly needs, plus plain-language labels for permission names.
 * Kept as a plain Kotlin map so there's no asset I/O at runtime.
 */
object KnownAppProfiles {

    /**
     * Because this is a data class, two profiles with the same label and permission set are equal.
     * The five messaging entries therefore compare equal even though each builds its own set.
     * expectedDangerous is matched by full name only, so a short name such as CAMERA would not be
     * found in it.
     */
    data class Profile(
        /** Short category label, e.g. "Messaging". */
        val categoryLabel: String,
        /**
         * Dangerous permissions (full "android.permission." names) that this
         * category of app plausibly needs.
         */
        val expectedDangerous: Set<String>
    )

    /**
     * Each constant is the full permission string Android uses, in the same form as the
     * android.Manifest.permission values. They are private, so code outside this object must
     * compare against PROFILES and PLAIN_LABELS using the literal full names.
     */
    private const val GET_ACCOUNTS = "android.permission.GET_ACCOUNTS"
    private const val READ_SMS = "android.permission.READ_SMS"
    private const val WRITE_CONTACTS = "android.permission.WRITE_CONTACTS"
    private const val READ_CONTACTS = "android.permission.READ_CONTACTS"
    private const val CAMERA = "android.permission.CAMERA"
    private const val RECORD_AUDIO = "android.permission.RECORD_AUDIO"
    private const val ACCESS_FINE_LOCATION = "android.permission.ACCESS_FINE_LOCATION"
    private const val ACCESS_COARSE_LOCATION = "android.permission.ACCESS_COARSE_LOCATION"
    private const val READ_EXTERNAL_STORAGE = "android.permission.READ_EXTERNAL_STORAGE"
    private const val WRITE_EXTERNAL_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE"
    private const val READ_PHONE_STATE = "android.permission.READ_PHONE_STATE"
    private const val READ_PHONE_NUMBERS = "android.permission.READ_PHONE_NUMBERS"
    /**
     * CALL_PHONE is expected only by the messaging and Sample Store profiles.
     */
    private const val CALL_PHONE = "android.permission.CALL_PHONE"
    private const val ANSWER_PHONE_CALLS = "android.permission.ANSWER_PHONE_CALLS"
    /**
     * SEND_SMS is expected only by the messaging profiles. The payments profiles list READ_SMS and
     * RECEIVE_SMS without it.
     */
    private const val SEND_SMS = "android.permission.SEND_SMS"
    private const val RECEIVE_SMS = "android.permission.RECEIVE_SMS"
    private const val READ_CALL_LOG = "android.permission.READ_CALL_LOG"
    /**
     * Only the Photos / Gallery profile expects ACCESS_MEDIA_LOCATION.
     */
    private const val ACCESS_MEDIA_LOCATION = "android.permission.ACCESS_MEDIA_LOCATION"
    /**
     * READ_CALL_LOG, ACCESS_BACKGROUND_LOCATION, BODY_SENSORS and WRITE_CALL_LOG appear in
     * PLAIN_LABELS but in no profile. Every profile's expected set leaves them out, yet they still
     * get a readable label.
     */
    private const val ACCESS_BACKGROUND_LOCATION = "android.permission.ACCESS_BACKGROUND_LOCATION"
    private const val BLUETOOTH_CONNECT = "android.permission.BLUETOOTH_CONNECT"
    private const val BODY_SENSORS = "android.permission.BODY_SENSORS"
    private const val WRITE_CALL_LOG = "android.permission.WRITE_CALL_LOG"

    /**
     * Lookup is by exact, case-sensitive package name, and a package not listed gives null from
     * PROFILES[pkg], so a missing profile has to be handled. mapOf keeps insertion order, and if a
     * key were repeated it would keep the last value, so adding a duplicate package silently
     * replaces the earlier entry. Apps in the same category repeat their sets rather than share
     * one, so editing one entry leaves its siblings unchanged. The messaging set, for example,
     * lists the same 17 permissions in each of its five entries, and the streaming profiles list
     * only the two storage permissions.
     */
    val PROFILES: Map<String, Profile> = mapOf(
        // --- Messaging ---
        "com.whatsapp" to Profile("Messaging", setOf(
            CAMERA, RECORD_AUDIO, READ_CONTACTS, WRITE_CONTACTS, GET_ACCOUNTS,
            READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, READ_PHONE_STATE, READ_PHONE_NUMBERS,
            ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, SEND_SMS, RECEIVE_SMS, READ_SMS,
            CALL_PHONE, ANSWER_PHONE_CALLS, BLUETOOTH_CONNECT
        )),
        "com.whatsapp.w4b" to Profile("Messaging", setOf(
            CAMERA, RECORD_AUDIO, READ_CONTACTS, WRITE_CONTACTS, GET_ACCOUNTS,
            READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, READ_PHONE_STATE, READ_PHONE_NUMBERS,
            ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, SEND_SMS, RECEIVE_SMS, READ_SMS,
            CALL_PHONE, ANSWER_PHONE_CALLS, BLUETOOTH_CONNECT
        )),
        "org.telegram.messenger" to Profile("Messaging", setOf(
            CAMERA, RECORD_AUDIO, READ_CONTACTS, WRITE_CONTACTS, GET_ACCOUNTS,
            READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, READ_PHONE_STATE, READ_PHONE_NUMBERS,
            ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, SEND_SMS, RECEIVE_SMS, READ_SMS,
            CALL_PHONE, ANSWER_PHONE_CALLS, BLUETOOTH_CONNECT
        )),
        "com.facebook.orca" to Profile("Messaging", setOf(
            CAMERA, RECORD_AUDIO, READ_CONTACTS, WRITE_CONTACTS, GET_ACCOUNTS,
            READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, READ_PHONE_STATE, READ_PHONE_NUMBERS,
            ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, SEND_SMS, RECEIVE_SMS, READ_SMS,
            CALL_PHONE, ANSWER_PHONE_CALLS, BLUETOOTH_CONNECT
        )),
        "com.instagram.android" to Profile("Messaging", setOf(
            CAMERA, RECORD_AUDIO, READ_CONTACTS, WRITE_CONTACTS, GET_ACCOUNTS,
            READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, READ_PHONE_STATE, READ_PHONE_NUMBERS,
            ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, SEND_SMS, RECEIVE_SMS, READ_SMS,
            CALL_PHONE, ANSWER_PHONE_CALLS, BLUETOOTH_CONNECT
        )),

        // --- Photos / Gallery ---
        "com.google.android.apps.photos" to Profile("Photos / Gallery", setOf(
            CAMERA, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE,
            ACCESS_MEDIA_LOCATION, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION
        )),

        // --- Payments / UPI ---
        "com.google.android.apps.nbu.paisa.user" to Profile("Payments / UPI", setOf(
            CAMERA, READ_CONTACTS, GET_ACCOUNTS, READ_PHONE_STATE, READ_PHONE_NUMBERS,
            ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, READ_SMS, RECEIVE_SMS
        )),
        "com.phonepe.app" to Profile("Payments / UPI", setOf(
            CAMERA, READ_CONTACTS, GET_ACCOUNTS, READ_PHONE_STATE, READ_PHONE_NUMBERS,
            ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, READ_SMS, RECEIVE_SMS
        )),
        "net.one97.paytm" to Profile("Payments / UPI", setOf(
            CAMERA, READ_CONTACTS, GET_ACCOUNTS, READ_PHONE_STATE, READ_PHONE_NUMBERS,
            ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, READ_SMS, RECEIVE_SMS
        )),

        // --- Video streaming ---
        "in.startv.hotstar" to Profile("Video streaming", setOf(
            READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE
        )),
        "com.google.android.apps.videos" to Profile("Video streaming", setOf(
            READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE
        )),
        "com.google.android.youtube" to Profile("Video streaming", setOf(
            READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE
        )),

        // --- Music streaming ---
        "com.google.android.apps.youtube.music" to Profile("Music streaming", setOf(
            READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE
        )),

        // --- News / mixed content apps ---
        "com.eterno" to Profile("News / Content", setOf(
            READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION
        )),

        // --- Shopping / e-commerce ---
        "com.samsung.ecomm.global.in" to Profile("Shopping / E-commerce", setOf(
            READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, CAMERA
        )),
        "com.amazon.mShop.android.shopping" to Profile("Shopping / E-commerce", setOf(
            READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, CAMERA
        )),
        "in.flipkart.android" to Profile("Shopping / E-commerce", setOf(
            READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, CAMERA
        )),

        // --- Voice recorder ---
        "com.sec.android.app.voicenote" to Profile("Voice recorder", setOf(
            RECORD_AUDIO, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE
        )),

        // --- Note apps ---
        "com.samsung.android.app.notes" to Profile("Notes", setOf(
            CAMERA, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE
        )),

        // --- Browsers ---
        "org.mozilla.firefox" to Profile("Web browser", setOf(
            CAMERA, RECORD_AUDIO, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE,
            ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION
        )),
        "com.android.chrome" to Profile("Web browser", setOf(
            CAMERA, RECORD_AUDIO, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE,
            ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION
        )),

        // --- Productivity ---
        "com.google.android.apps.docs" to Profile("Productivity / Documents", setOf(
            READ_CONTACTS, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, CAMERA
        )),

        // --- Job search ---
        "naukriApp.appModules.login" to Profile("Jobs / Recruitment", setOf(
            READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, CAMERA
        )),

        // --- Contacts system component ---
        "com.google.android.contactkeys" to Profile("Contacts system component", setOf(
            READ_CONTACTS, WRITE_CONTACTS, GET_ACCOUNTS
        )),

        // --- Hyperlocal commerce ---
        "ai.garmerix.mohallamart.user" to Profile("Hyperlocal commerce (Sample Store)", setOf(
            CAMERA, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE,
            ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, READ_CONTACTS,
            CALL_PHONE
        )),
        "ai.garmerix.mohallamart.delivery" to Profile("Hyperlocal commerce (Sample Store)", setOf(
            CAMERA, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, ACCESS_FINE_LOCATION,
            ACCESS_COARSE_LOCATION, READ_CONTACTS, CALL_PHONE
        )),
        "ai.garmerix.mohallamart.store" to Profile("Hyperlocal commerce (Sample Store)", setOf(
            CAMERA, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, ACCESS_FINE_LOCATION,
            ACCESS_COARSE_LOCATION, READ_CONTACTS, CALL_PHONE
        ))
    )

    /**
     * Both storage permissions map to "Files/storage", so labels are not unique and a label cannot
     * be turned back into a single permission. For a name missing here, plainLabel takes the text
     * after the last dot, lowercases it, turns underscores into spaces and capitalises the first
     * letter. For example, "android.permission.READ_MEDIA_IMAGES" becomes "READ_MEDIA_IMAGES",
     * then "read_media_images", then "Read media images". A string with no dot is used whole, and
     * an empty string comes back empty.
     */
    val PLAIN_LABELS: Map<String, String> = mapOf(
        CAMERA to "Camera",
        RECORD_AUDIO to "Microphone",
        READ_CONTACTS to "Read contacts",
        WRITE_CONTACTS to "Modify contacts",
        GET_ACCOUNTS to "Your device accounts",
        READ_SMS to "Read SMS messages",
        SEND_SMS to "Send SMS messages",
        RECEIVE_SMS to "Receive SMS messages",
        READ_CALL_LOG to "Read call history",
        WRITE_CALL_LOG to "Modify call history",
        CALL_PHONE to "Place phone calls",
        ANSWER_PHONE_CALLS to "Answer phone calls",
        READ_PHONE_STATE to "Phone identity/state",
        READ_PHONE_NUMBERS to "Your phone number",
        ACCESS_FINE_LOCATION to "Precise location",
        ACCESS_COARSE_LOCATION to "Approximate location",
        ACCESS_BACKGROUND_LOCATION to "Location in the background",
        ACCESS_MEDIA_LOCATION to "Location tags on photos",
        READ_EXTERNAL_STORAGE to "Files/storage",
        WRITE_EXTERNAL_STORAGE to "Files/storage",
        BLUETOOTH_CONNECT to "Nearby Bluetooth devices",
        BODY_SENSORS to "Body sensors"
    )

    // Unknown permissions fall back to a readable form of their short name.
    fun plainLabel(permission: String): String =
        PLAIN_LABELS[permission] ?: permission.substringAfterLast('.')
            .lowercase().replace('_', ' ').replaceFirstChar { it.uppercase() }
}
