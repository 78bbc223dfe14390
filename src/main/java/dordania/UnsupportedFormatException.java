package dordania;

import java.io.IOException;

/**
 * Thrown when a requested file format has no parser. Worker.run answers it with
 * CODE_UNSUPPORTED_FORMAT.
 */
public class UnsupportedFormatException extends IOException
{

    public UnsupportedFormatException(String message)
    {
        super(message);
    }

}
