package com.galrevik.editor.file;

/** @brief Key elements of the protocol. */
public class RAProtocolKeyMap{

	/** protocol id
	 *
	 * must be placed as the first key value pair
     */
    public static final String PROTOCOL_ID = "1";

    /** @brief %data.
     *
     *  JSON Structure of file's attributes. 
     */
    public static final String DATA = "2";
 
    /** @brief the response of your request
     *
     * SUCCEED:    response success
     * FAILED:    response failed
     * FAIL_CODE:    the status code number of response failed
     */
    public static final class Response{
        /**
         * Keys are short digit strings grouped by their first digit: Response 2x, File 3x,
         * ListFile 4x, Rename 5x, FileIO 6x, ChangePermission 7x, Remount 8x and ListMounts 9x.
         * Copy uses 11 and 12. No two keys here share a string.
         */
        public static final String SUCCEED = "21";
        public static final String FAILED = "22";
        public static final String FAIL_CODE = "23";
    }

    /** @brief Key elements of file's properties */
    public static final class File{
        public static final String PATH = "31";
        public static final String SIZE = "32";
        public static final String LAST_MODIFIED = "33";
        public static final String IS_DIRECTORY = "34";
        public static final String IS_FILE = "35";
        public static final String WRITABLE = "36";
        public static final String READABLE = "37";
        public static final String FILE_EXISTS = "38";
    }

    /** @brief List all files in a dir.
     *
     * MODE:    the "mode of list", the values are used to define listing mode 
     */
    public static final class ListFile{
        public static final String MODE = "41";

        /** list all files in a (sub-)dir and exclude itself. */
        public static final String MODE_VAL_SUB = "sub";

        /** list itself */
        public static final String MODE_VAL_SELF = "self";
    }

    /** @brief copy files to dest dir. */
    public static final class Copy{
        /** dest path */
        public static final String DST_PATH = "12";
		
	 	/** source path */
        public static final String SRC_PATH = "11";
    }



    /** @brief rename files */
    public static final class Rename{
        /** old file path */
        public static final String OLD_PATH = "51";

		/** new file path */
        public static final String NEW_PATH = "52";
    }

    /** @brief Key elements of fileio */
    public static final class FileIO{
        public static final String OP_TYPE      = "61";

        /**
         * These are values of OP_TYPE, not keys. Reusing "1" and "2" in value position does not
         * clash with PROTOCOL_ID or DATA.
         */
        public static final String VAL_RD_OPEN  = "1";
        public static final String VAL_WR_OPEN  = "2";
        public static final String VAL_READ     = "3";
        public static final String VAL_WRITE    = "4";
        public static final String VAL_LSEEK    = "5";
        public static final String VAL_SEEK_SET = "6";
        public static final String VAL_SEEK_CUR = "7";
        public static final String VAL_SEEK_END = "8";


	/** the buffer size of fileio */
        public static final String OP_SIZE         = "62";
        public static final String BASE64STREAM    = "63";

        /**
         * Takes one of VAL_SEEK_SET, VAL_SEEK_CUR or VAL_SEEK_END.
         */
        public static final String SEEK_WHENCE  = "64";
        public static final String SEEK_OFFSET  = "65";
        public static final String SEEK_RESULT  = "66";

    }

    public static final class ChangePermission{
        public static final String MODE = "71";
        public static final String USER_ID = "72";
        public static final String GROUP_ID = "73";
   }


    public static final class Remount{
       
        /** remount action: read only or read-write */
        public static final String ACTION = "81";
        /**
         * Values of ACTION. Like the FileIO values, they repeat "1" and "2" in value position
         * only.
         */
        public static final String VAL_MOUNT_RO = "1";
        public static final String VAL_MOUNT_RW = "2";
    }

    public static final class ListMounts{
        /** mount point */
        public static final String MOUNT_POINT = "91";
        /** partition attribute is read only or not */
        public static final String READ_ONLY = "92";
    }
}
