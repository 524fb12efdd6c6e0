@file:JvmName("SenderReputationKt")

package ai.garmerix.guardian.smsguard

import kotlin.text.Regex
import kotlin.text.RegexOption

// DLT sender headers look like "XX-YYYYYY" (two letters, hyphen, six alphanumerics).
internal val DLT_HEADER_RE = Regex("""^([A-Za-z]{2})-([A-Za-z0-9]{6})$""")

/**
 * At most 7 digits, so it never swallows a 10-digit mobile number.
 */
internal val SHORTCODE_RE = Regex("""^[0-9]{3,7}$""")

/**
 * This accepts "+919876543210", "919876543210", "09876543210" or "9876543210", and the first digit
 * must be 6-9.
 */
internal val PERSONAL_MOBILE_RE = Regex("""^(?:\+91|91|0)?[6-9]\d{9}$""")

// Common Indian institutions often impersonated; presence of one in the body from a
// personal-looking sender is a red flag.
internal val CLAIMS_INSTITUTION_RE = Regex(
    """\b(?:bank|hdfc|icici|sbi|axis|kotak|paytm|phonepe|rbi|income\s*tax|customs|cyber\s*cell|cbi|trai)\b""",
    RegexOption.IGNORE_CASE,
)
