package oracle.ias.repository.schema;

/**
 * Thrown when the repository settings cannot be read
 */
public class SchemaException extends Exception
{
    public SchemaException(String message)
    {
        super(message);
    }
}
