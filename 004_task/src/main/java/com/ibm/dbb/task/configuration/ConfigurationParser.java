/*
 * Loads YAML configuration files into maps and checks them against JSON schemas packaged as
 * classpath resources. Each get method first parses with parseYaml and then validates that same
 * map. Build and application configurations pick their schema from the map's "version" value,
 * while dependency files use one fixed schema. Validation turns the map into JSON, detects the
 * schema's draft, builds a networknt validator and throws JsonSchemaException listing every error
 * found. Missing files, unreadable files, documents that are not mappings, and missing or unknown
 * versions surface as BuildException. All methods are static and keep no state between calls.
 */
package com.ibm.dbb.task.configuration;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.dbb.EnvVars;
import com.ibm.dbb.build.BuildException;
import com.ibm.dbb.build.VersionInfo;
import com.ibm.dbb.build.internal.Utils;
import com.ibm.dbb.task.internal.ZBuilderMessages;
import com.networknt.schema.JsonMetaSchema;
import com.networknt.schema.JsonSchema;
import com.networknt.schema.JsonSchemaException;
import com.networknt.schema.JsonSchemaFactory;
import com.networknt.schema.NonValidationKeyword;
import com.networknt.schema.SchemaValidatorsConfig;
import com.networknt.schema.SpecVersion;
import com.networknt.schema.SpecVersionDetector;
import com.networknt.schema.ValidationMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.Set;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public class ConfigurationParser {

    /**
     * The map returned is the one that passed validation; a validation failure throws instead of
     * returning the parsed data.
     */
    public static Map<String, Object> getApplicationConfiguration(String file) throws IOException, BuildException {
        Map<String,Object> applicationConfiguration = parseYaml(file);
        validateApplicationConfiguration(file, applicationConfiguration);
        return applicationConfiguration;
    }

    public static void validateApplicationConfiguration(String file, Map<String,Object> configurationMap) throws IOException, BuildException {
        String schemaPath = getAppConfigurationSchemaPath(file, configurationMap);
        validateConfiguration(file, configurationMap, schemaPath);
    }

    /**
     * Reads dbb-build.yaml from the directory given by EnvVars.getDBBBuild().
     */
    public static Map<String, Object> getBuildConfiguration() throws IOException, BuildException {
        return getBuildConfiguration(EnvVars.getDBBBuild() + "/dbb-build.yaml");
    }

    public static Map<String, Object> getBuildConfiguration(String file) throws IOException, BuildException {
        Map<String,Object> buildConfiguration = parseYaml(file);
        validateBuildConfiguration(file, buildConfiguration);
        return buildConfiguration;
    }

    public static Map<String, Object> getDependencyFile(String file) throws IOException, BuildException {
    	Map<String,Object> dependencyMap = parseYaml(file);
        // Dependency files get no version lookup, so any parsed map is checked against this one
        // schema.
        validateConfiguration(file, dependencyMap, "schema/dependencyFileSchema.json");   	
		return dependencyMap;
    }

    public static void validateBuildConfiguration(String file, Map<String,Object> configurationMap) throws IOException, BuildException {
        String schemaPath = getBuildConfigurationSchemaPath(file, configurationMap);
        validateConfiguration(file, configurationMap, schemaPath);
    }

    public static void validateConfiguration(String file, Map<String,Object> configurationMap, String schemaPath) throws IOException {
        // Create a schema factory
        SpecVersion.VersionFlag version = SpecVersionDetector.detect(fileToJson(schemaPath));
        JsonSchemaFactory factory = JsonSchemaFactory.getInstance(version);
            // For draft 2020-12 the meta-schema is extended so that an "errorMessage" keyword in a
            // schema is accepted without being used for validation.
            if (version.equals(SpecVersion.VersionFlag.V202012)) {
                JsonMetaSchema metaSchema = JsonMetaSchema.builder(JsonMetaSchema.getV202012())
                    .keyword(new NonValidationKeyword("errorMessage")).build();
                factory = JsonSchemaFactory.getInstance(version,
                    builder -> builder.metaSchema(metaSchema));
            }
        // Provide custom keyword for error messages
        SchemaValidatorsConfig config = SchemaValidatorsConfig.builder().errorMessageKeyword("parserErrorMessage").build();
        // Load the schema
        InputStream schemaStream = ConfigurationParser.class.getResourceAsStream(schemaPath);
        // With no leading slash, getResourceAsStream resolves the path relative to this class's
        // package, so "schema/..." means com/ibm/dbb/task/configuration/schema/ on the classpath.
        JsonSchema schema = factory.getSchema(schemaStream, config);
        // Initialize all validators
        schema.initializeValidators();
        // Validate a JSON object created from the map
        Set<ValidationMessage> errors = schema.validate(mapToJson(configurationMap));
        // Check if errors were found in the schema
        if (errors.size() > 0) {
            // JsonSchemaException is unchecked, so it escapes without being declared; the message
            // includes the whole set of validation messages.
            throw new JsonSchemaException(String.format("Yaml file '%s' does not match the schema in %s. Errors:%s", file, schemaPath, errors));
        }
    }

    public static String getBuildConfigurationSchemaPath(String file, Map<String,Object> configurationMap) throws BuildException {
        // A null map, which parseYaml returns for an empty file, is reported in the same way as a
        // missing "version" key.
        String version = configurationMap == null ? null : (String)configurationMap.get("version");
        if (version == null) {
            throw new BuildException(ZBuilderMessages.getMessage("ConfigurationParser_MISSING_VERSION", file));
        }
        // Only "1.0.0" and "1.0.1" are accepted, and both map to the same schema; a value such as
        // "1.0.2" fails with a message naming the running product version, the given version and
        // the file.
        switch (version) {
            case "1.0.0":
            case "1.0.1":
                return "schema/buildConfigurationSchema.json";
            default:
                throw new BuildException(ZBuilderMessages.getMessage("ConfigurationParser_INVALID_BUILD_CONFIG_VERSION", VersionInfo.getInstance().getVersion(), version, file));
        }
    }

    public static String getAppConfigurationSchemaPath(String file, Map<String,Object> configurationMap) throws BuildException {
        // Follows the same version rules as the build configuration lookup, but selects the
        // application schema and message.
        String version = configurationMap == null ? null : (String)configurationMap.get("version");
        if (version == null) {
            throw new BuildException(ZBuilderMessages.getMessage("ConfigurationParser_MISSING_VERSION", file));
        }
        switch (version) {
            case "1.0.0":
            case "1.0.1":
                return "schema/applicationConfigurationSchema.json";
            default:
                throw new BuildException(ZBuilderMessages.getMessage("ConfigurationParser_INVALID_APP_CONFIG_VERSION", VersionInfo.getInstance().getVersion(), version, file));
        }
    }

    public static Map<String, Object> parseYaml(String path) throws BuildException {
        File yamlFile = new File(path);
        // Existence is checked first, so a wrong path yields its own message rather than an
        // IOException from the stream.
        if (yamlFile == null || yamlFile.exists() == false) {
            throw new BuildException(ZBuilderMessages.getMessage("ConfigurationParser_FILE_DNE", path));
        }
        LoaderOptions loaderOptions = new LoaderOptions();
	    // The Yaml variable below contains a preconfigured instance of SafeConstructor.
		// It helps mitigate unsafe deserialization, often found in the
		// Object constructor.
        Yaml parser = new Yaml(new SafeConstructor(loaderOptions));
        try {
            // The file's encoding is looked up before the file is opened, and the reader decodes
            // with that charset instead of the platform default.
            String encoding = Utils.retrieveHFSEncoding(yamlFile);

            try ( InputStream is = new FileInputStream(yamlFile);
                    Reader reader = new InputStreamReader(is, Charset.forName(encoding)); ) 
            {
                // Convert Yaml contents into an object
                Object yamlObject = parser.load(reader);
                // A document whose top level is a mapping comes back as a Map, and an empty
                // document loads as null and is returned as null; a top-level list or scalar fails
                // this cast.
                return (Map<String,Object>)yamlObject;
            }
            catch (ClassCastException error) {
                // Reports the absolute path so that a relative argument can still be located.
                throw new BuildException(ZBuilderMessages.getMessage("ConfigurationParser_INVALID_PARSED_YAML_OBJECT", yamlFile.getAbsolutePath()));
            }
        }
        catch(IOException error) {
            // Any read failure, including one from the encoding lookup, is wrapped, and only the
            // original exception's message is kept.
            throw new BuildException(ZBuilderMessages.getMessage("ConfigurationParser_CONFIG_FILE_READ_ERROR", error.getMessage()));
        }
    }

    /**
     * Round-trips the map through a JSON string so that the schema library receives a Jackson tree
     * built from the plain YAML values.
     */
    public static JsonNode mapToJson(Map<String,Object> map) throws JsonMappingException, JsonProcessingException {
        return stringToJson(new ObjectMapper().writeValueAsString(map));
    }

    public static JsonNode fileToJson(String schemaPath) throws IOException {
        return streamToJson(ConfigurationParser.class.getResourceAsStream(schemaPath));
    }

    public static JsonNode streamToJson(InputStream stream) throws IOException {
        return new ObjectMapper().readTree(stream);
    }

    public static JsonNode stringToJson(String string) throws JsonMappingException, JsonProcessingException {
        return new ObjectMapper().readTree(string);
    }

    /**
     * Matches by id rather than identity: returns the constant with the same id, or the argument
     * itself when none matches.
     */
    public static SpecVersion.VersionFlag getVersionFlag(SpecVersion.VersionFlag version) {
        for(SpecVersion.VersionFlag versionEnum: SpecVersion.VersionFlag.values()) {
            if (versionEnum.getId().equals(version.getId())) {
                return versionEnum;
            }
        }
        return version;
    }

}
