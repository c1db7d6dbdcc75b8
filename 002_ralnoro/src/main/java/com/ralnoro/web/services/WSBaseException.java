/*
 * Checked exception that carries, beside the usual message and cause, a fault string, a
 * client-fault flag, a numeric error code, an array of further exceptions and a SAS log text. The
 * constructors pass only message and cause on to Exception. Every extra value starts unset and
 * must be filled through its setter after construction.
 */
package com.ralnoro.web.services;

/**
 * Base class for WSExceptions.  Carries a fault string, a client fault
 * flag, an error code, underlying Exceptions and a SAS log.
 */
public class WSBaseException extends Exception {
    private static final long serialVersionUID = 1L;
    
    private String _faultString;
    private boolean _isClientFault = false;
    /**
     * Unless setErrorCode is called, every instance reports 4000; the client-fault flag likewise
     * stays false until set.
     */
    private int _errorCode = 4000;
    private Exception[] _exceptions;
    private String _sasLog;

    public WSBaseException() {
    }

    public WSBaseException(String msg) {
        super(msg);
    }

    public WSBaseException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public WSBaseException(Throwable cause) {
        super(cause);
    }

    public void setFaultString(String faultString) {
        _faultString = faultString;
    }
    
    public String getFaultString()
    {
        return _faultString;
    }    
    
    public void setClientFault(boolean isClientFault) {
        _isClientFault = isClientFault;
    }
    
    public boolean isClientFault()
    {
        return _isClientFault;
    }    
    
    public void setErrorCode(int errorCode) {
        _errorCode = errorCode;
    }
    
    public int getErrorCode()
    {
        return _errorCode;
    }   
   
    public Exception[] getExceptions(){
        return _exceptions;
    }
    
    public void setExceptions(Exception[] exceptions){
        // Keeps the caller's array reference itself, so later changes to that array show through
        // getExceptions.
        _exceptions = exceptions;
    }
    
    public String getSASLog() {
        return _sasLog;
    }
    
    public void setSASLog(String sasLog) {
        _sasLog = sasLog;
    }
}
