/*
 * Stand-in for the temp server client's upload answer (the real client can't be had here): the id
 * and the key under which the uploaded file is kept.
 */
package tempServer;

public class Response
{

    private final String identifier;
    private final String key;

    public Response(String identifier, String key)
    {
        this.identifier = identifier;
        this.key = key;
    }

    public String getIdentifier()
    {
        return identifier;
    }

    public String getKey()
    {
        return key;
    }

}
