package example;

/** The operations of the example's Echo object. */
public interface EchoOperations {

    /** Returns the text with "echo: " before it. */
    String echo(String text);
}
