package com.galrevik.editor.file;

/// error codes of failed requests
public class RAPErrorNo{

    /// client request failed due to the truncated parameters
    public static final int LACK_OF_PARAMETER = -1; 

    /// client request failed with fake parameter values
    public static final int FAKE_PARAMETER_VALUE = -2 ; 

    /// client request fileio operations' size is too large
    public static final int REQUEST_IO_SIZE_TOO_LARGE = -3; 

    /// server cannot open file specified by client
    public static final int FILE_NOT_OPENED = -4; 

    /// server cannot allocate memories that client requested
    public static final int FAIL_ALLOC_MEMORIES = -5;

    /// server received a request, but don't recognized it
    public static final int UNKNOWN_REQUEST = -6; 

}
