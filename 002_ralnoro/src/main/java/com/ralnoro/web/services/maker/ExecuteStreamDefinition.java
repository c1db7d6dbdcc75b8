package com.ralnoro.web.services.maker;

/**
 * Holds the name of a stream and whether it is an attachment.
 */
public class ExecuteStreamDefinition {

    private String _name;

    private boolean _isAttachment;

    /**
     * Primary constructor.
     *
     * @param name - name of the stream.
     * @param isAttachment - If true, this stream is an attachment
     */
    public ExecuteStreamDefinition(String name, boolean isAttachment) {
        // The fields are set only in this constructor, so an instance never changes after it is
        // created.
        _name = name;
        _isAttachment = isAttachment;
    }

    public String getName() {
        return _name;
    }

    public boolean isAttachment() {
        return _isAttachment;
    }

}
