package dalretia.libs.mcping.responses;

/**
 * Represents the type of description for a server's ping response.
 */
public enum DescriptionType {
    /**
     * The description is a plain text string.
     */
    STRING,
    /**
     * The description is a JSON object containing the description data.
     */
    JSON

}
