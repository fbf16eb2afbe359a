/*
 * Collects shared constants as static final values. They cover two-letter command codes, per-servo
 * enable, disable and limit-read codes for servos 0 to 7, reply strings, delays and timeouts,
 * action and key strings, label prefixes, the servo angle range, and the folder and suffix for
 * saved sequences. The per-servo codes are built from a servo digit followed by a letter, so
 * several groups can be matched against the single-letter and digit constants.
 */
package com.galvanix.servotrainer.util;

public class Utils{

    // ------------------------------------------- CONSTANTS ---------------------------------------
    // **************************** S1 COMMANDS ******************
    public static final String CMD_MOVE = "SP";
    /**
     * These share the two-letter shape of CMD_MOVE, while the per-servo codes below put the servo
     * digit first.
     */
    public static final String CMD_ENABLE = "ES";
    public static final String CMD_TEST_CONN = "ST";
    /**
     * Each enable code is the servo index followed by E, so servo 3 gives "3E".
     */
    public static final String ENABLE_S0 = "0E";
    public static final String ENABLE_S1 = "1E";
    public static final String ENABLE_S2 = "2E";
    public static final String ENABLE_S3 = "3E";
    public static final String ENABLE_S4 = "4E";
    public static final String ENABLE_S5 = "5E";
    public static final String ENABLE_S6 = "6E";
    public static final String ENABLE_S7 = "7E";
    /**
     * Disable codes follow the same index-first pattern with D, so servo 5 gives "5D"; enable and
     * disable differ only in the last letter.
     */
    public static final String DISABLE_S0 = "0D";
    public static final String DISABLE_S1 = "1D";
    public static final String DISABLE_S2 = "2D";
    public static final String DISABLE_S3 = "3D";
    public static final String DISABLE_S4 = "4D";
    public static final String DISABLE_S5 = "5D";
    public static final String DISABLE_S6 = "6D";
    public static final String DISABLE_S7 = "7D";
    /**
     * The names do not order the values: INT_MIN_DELAY 0 < SHORTER_DELAY 100 < MID_DELAY 300 <
     * SHORT_DELAY 700.
     */
    public static final long INT_MIN_DELAY = 0;
    public static final long SHORTER_DELAY = 100;
    public static final long SHORT_DELAY = 700;
    public static final long MID_DELAY = 300;
    /**
     * Label prefixes end in a colon and space so a value can be appended directly, e.g. TXT_SERVO
     * + 2 gives "Servo: 2".
     */
    public static final String TXT_POSITION = "Posición: ";
    public static final String TXT_SERVO = "Servo: ";

    // **************************** S2 COMMANDS ******************
    /* GENERIC COMMANDS */
    public static final String CR = "\r";
    /**
     * MIN_DELAY is the string form of INT_MIN_DELAY's value 0.
     */
    public static final String TXT_DELAY = "Retraso: ";
    public static final String MIN_DELAY = "0";
    /**
     * Distinct values 0 and 1 let header and item rows in the drawer be told apart.
     */
    public static final int DRAWER_TYPE_HEADER = 0;
    public static final int DRAWER_TYPE_ITEM = 1;

    /* READ CURRENT POSITION COMMANDS */
    public static final String CMD_READ_CURRENT_POS = "SG";

    /* READ AND SAVE ANGLE LIMIT COMMANDS */
    public static final String CMD_READ_MAX_LIMIT0 = "0F";
    /**
     * Max-limit read codes are the servo digit plus F, the same letter as LIMIT_MAX, so SERVO4 +
     * LIMIT_MAX equals "4F".
     */
    public static final String CMD_READ_MAX_LIMIT1 = "1F";
    public static final String CMD_READ_MAX_LIMIT2 = "2F";
    public static final String CMD_READ_MAX_LIMIT3 = "3F";
    public static final String CMD_READ_MAX_LIMIT4 = "4F";
    public static final String CMD_READ_MAX_LIMIT5 = "5F";
    public static final String CMD_READ_MAX_LIMIT6 = "6F";
    public static final String CMD_READ_MAX_LIMIT7 = "7F";

    /**
     * Min-limit read codes use I, matching LIMIT_MIN, so servo 7 gives "7I".
     */
    public static final String CMD_READ_MIN_LIMIT0 = "0I";
    public static final String CMD_READ_MIN_LIMIT1 = "1I";
    public static final String CMD_READ_MIN_LIMIT2 = "2I";
    public static final String CMD_READ_MIN_LIMIT3 = "3I";
    public static final String CMD_READ_MIN_LIMIT4 = "4I";
    public static final String CMD_READ_MIN_LIMIT5 = "5I";
    public static final String CMD_READ_MIN_LIMIT6 = "6I";
    public static final String CMD_READ_MIN_LIMIT7 = "7I";

    /**
     * These letters let a limit code be built as servo digit plus letter instead of picking one of
     * the fixed constants above.
     */
    public static final String LIMIT_MIN = "I";
    public static final String LIMIT_MAX = "F";
    public static final String CMD_SAVE_LIMIT = "SC";

    /* --- REPLIES FROM THE MINI PRO -------------------------------------------------*/
    public static final String CONN_SUCCESS = "OK";
    /**
     * This reply starts with CONN_SUCCESS, so a startsWith("OK") check would match both replies.
     */
    public static final String CMD_SAVE_LIMIT_SUCCESS = "OKSetPos";

    /**
     * Servo index digits 0 to 7 as strings, e.g. SERVO0 + LIMIT_MAX equals CMD_READ_MAX_LIMIT0.
     */
    public static final String SERVO0 = "0";
    public static final String SERVO1 = "1";
    public static final String SERVO2 = "2";
    public static final String SERVO3 = "3";
    public static final String SERVO4 = "4";
    public static final String SERVO5 = "5";
    public static final String SERVO6 = "6";
    public static final String SERVO7 = "7";
    /**
     * 35 lies inside the MIN..MAX range of 14..150.
     */
    public static final int DEF_POSITION = 35;    // degrees

    public static final int MIN_SBAR_PROGRESS = 0;    // Minimum seekbar progress
    public static final int STEP = 1;
    /**
     * Same letters as LIMIT_MIN and LIMIT_MAX.
     */
    public static final String SAVE_MIN = "I";
    public static final String SAVE_MAX = "F";
    public static final String INPUT_DATA = "ADC_DATA";
    public static final String INDEX = "INDEX";
    public static final String PROGRESS = "PROGRESS";
    /**
     * Longs like the delays, with TIMEOUT 550 between MID_DELAY 300 and SHORT_DELAY 700, and
     * TIMEOUT2 750 above all delays.
     */
    public static final long TIMEOUT = 550;
    public static final long TIMEOUT2 = 750;
    /**
     * Matching depends on the string value, which for ACTION_CONNECTED is spelled differently from
     * the constant name.
     */
    public static final String ACTION_CONNECTED = "ACTION_CONECTED";
    public static final String ACTION_MOVE_SERVO_ASYNC = "ACTION_MOVE_SERVO_ASYNC";
    public static final String ACTION_READ_INPUT = "ACTION_READ_INPUT";
    public static final String SENSOR_DATA = "SENSOR_DATA";
    public static final String SENSOR_NAME = "SENSOR_NAME";
    public static final String WATER_TANK_LEVEL = "WATER_TANK_LEVEL";
    public static final String LIVING_ROOM_TEMP = "LIVING_ROOM_TEMP";
    /**
     * Per-servo keys embedding the index, so servo n's key is "S" + n + "_NAME".
     */
    public static final String S0_NAME = "S0_NAME";
    public static final String S1_NAME = "S1_NAME";
    public static final String S2_NAME = "S2_NAME";
    public static final String S3_NAME = "S3_NAME";
    public static final String S4_NAME = "S4_NAME";
    public static final String S5_NAME = "S5_NAME";
    public static final String S6_NAME = "S6_NAME";
    public static final String S7_NAME = "S7_NAME";

    /**
     * Min and max keys per servo come in pairs, e.g. servo 2 gives "S2Min" and "S2Max".
     */
    public static final String S0_MIN = "S0Min";
    public static final String S0_MAX = "S0Max";
    public static final String S1_MIN = "S1Min";
    public static final String S1_MAX = "S1Max";
    public static final String S2_MIN = "S2Min";
    public static final String S2_MAX = "S2Max";
    public static final String S3_MIN = "S3Min";
    public static final String S3_MAX = "S3Max";
    public static final String S4_MIN = "S4Min";
    public static final String S4_MAX = "S4Max";
    public static final String S5_MIN = "S5Min";
    public static final String S5_MAX = "S5Max";
    public static final String S6_MIN = "S6Min";
    public static final String S6_MAX = "S6Max";
    public static final String S7_MIN = "S7Min";
    public static final String S7_MAX = "S7Max";

    /**
     * Default display names, each "Servo " followed by the index.
     */
    public static final String S0_NAME_DEFAULT = "Servo 0";
    public static final String S1_NAME_DEFAULT = "Servo 1";
    public static final String S2_NAME_DEFAULT = "Servo 2";
    public static final String S3_NAME_DEFAULT = "Servo 3";
    public static final String S4_NAME_DEFAULT = "Servo 4";
    public static final String S5_NAME_DEFAULT = "Servo 5";
    public static final String S6_NAME_DEFAULT = "Servo 6";
    public static final String S7_NAME_DEFAULT = "Servo 7";

    /**
     * Each value is "S" + n + "_VALUE_STATE", which differs from the SEEKBAR_STATE wording in the
     * constant names.
     */
    public static final String S0_SEEKBAR_STATE = "S0_VALUE_STATE";
    public static final String S1_SEEKBAR_STATE = "S1_VALUE_STATE";
    public static final String S2_SEEKBAR_STATE = "S2_VALUE_STATE";
    public static final String S3_SEEKBAR_STATE = "S3_VALUE_STATE";
    public static final String S4_SEEKBAR_STATE = "S4_VALUE_STATE";
    public static final String S5_SEEKBAR_STATE = "S5_VALUE_STATE";
    public static final String S6_SEEKBAR_STATE = "S6_VALUE_STATE";
    public static final String S7_SEEKBAR_STATE = "S7_VALUE_STATE";

    /**
     * 0xFFFF is 65535, far outside the MIN..MAX angle range of 14..150.
     */
    public static final int DEF_SAVED_POS_VALUE = 0xFFFF;
    /**
     * The bounds give 150 - 14 = 136 degrees of travel.
     */
    public static final int MIN = 14;   // -Servo min angle
    public static final int MAX = 150;   // -Servo max angle
    /**
     * A name joined with the suffix, such as "wave" + SEQUENCE_FILE_EXTENSION, gives "wave.serv".
     */
    public static final String FOLDER_SAVE_NAME = "SavedSequences";
    public static final String SEQUENCE_FILE_EXTENSION = ".serv";
}
