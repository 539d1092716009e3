package com.ibm.dbb.task;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.dbb.EnvVars;
import com.ibm.dbb.build.BuildException;
import com.ibm.dbb.task.internal.ZBuilderMessages;
import com.networknt.schema.JsonSchema;
import com.networknt.schema.JsonSchemaException;
import com.networknt.schema.JsonSchemaFactory;
import com.networknt.schema.SchemaValidatorsConfig;
import com.networknt.schema.SpecVersionDetector;
import com.networknt.schema.ValidationMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Set;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public class ConfigurationParser {

	// turns on custom error messages for schema spec
	public static SchemaValidatorsConfig validatorConfig = SchemaValidatorsConfig.builder().errorMessageKeyword("parserErrorMessage").build();
	
	
	public static Map<String, Object> getApplicationConfiguration(String file)  throws IOException, BuildException {
		Map<String, Object> applicationConfiguration = parseYaml(file);
		// A schema mismatch surfaces as JsonSchemaException, which is unchecked and so not listed
		// in the throws clause.
		validateApplicationConfiguration(file, applicationConfiguration);
		return applicationConfiguration; 
	}

    /**
     * Application Build Configuration validation against a schema : dbb-app.yaml
     * @param file
     * @param configurationMap
     * @throws IOException
     */
    public static void validateApplicationConfiguration(String file, Map<String, Object> configurationMap) throws IOException {
        
        validateConfiguration(file, configurationMap, "schema/applicationConfigurationSchema.json");

    }

    /**
     * Loads and validates the default build configuration file dbb-build.yaml
     * @return
     * @throws IOException
     */
    public static Map<String, Object> getBuildConfiguration()  throws IOException, BuildException {
        return getBuildConfiguration(EnvVars.getDBBBuild() + "/dbb-build.yaml");
    }

	
	/**
	 * Loads a build configuration file and validates it against a schema
	 * @param file
	 * @return
	 * @throws IOException
	 */
	public static Map<String, Object> getBuildConfiguration(String file)  throws IOException, BuildException {
		Map<String, Object> buildConfiguration = parseYaml(file);
		validateBuildConfiguration(file, buildConfiguration);
		return buildConfiguration; 
	}
	

    public static Map<String, Object> getDependencyFile(String file)  throws IOException, BuildException {
        Map<String, Object> dependencyMap = parseYaml(file);
        validateConfiguration(file, dependencyMap, "schema/dependencyFileSchema.json");
        return dependencyMap; 
    }

	/**
	 * Build Configuration validation against a schema : dbb-build.yaml
	 * @param file
	 * @param configurationMap
	 * @throws IOException
	 */
	
	public static void validateBuildConfiguration(String file, Map<String, Object> configurationMap) throws IOException {

	    validateConfiguration(file, configurationMap, "schema/buildConfigurationSchema.json");

	}
	
    public static void validateConfiguration(String file, Map<String, Object> configurationMap, String schemaPath) throws IOException {

		// The schema resource is read here only to detect its draft version, then opened again
		// below to build the validator. The path must resolve on the class path both times.
		JsonSchemaFactory factory = JsonSchemaFactory.getInstance(SpecVersionDetector.detect(fileToJson(schemaPath)));
		
		InputStream schemaStream = ConfigurationParser.class.getResourceAsStream(schemaPath);
		
		JsonSchema schema = factory.getSchema(schemaStream, validatorConfig);
		schema.initializeValidators();
		
		// The map is turned into JSON text and parsed back, so the schema checks only what Jackson
		// serializes. All errors are collected, and any non-empty set fails the whole file with
		// every message listed.
		Set<ValidationMessage> errors = schema.validate(mapToJson(configurationMap));
		if (errors.size() > 0) {
			String errorMessage = String.format("Yaml file '%s' does not match the schema in %s. Errors:%s",file, schemaPath, errors);
			throw new JsonSchemaException(errorMessage);
		}
	}

	/**
	 * Parses the yaml file as a map of nested values
	 * 
	 * @param path yaml file to parse
	 * @return Map of the yaml content
	 * @throws BuildException if the file does not exist
	 */
	public static Map<String, Object> parseYaml(String path) throws FileNotFoundException, BuildException {
			
		File yamlFile = new File(path);
		// A missing file is reported as a BuildException with a message, not as
		// FileNotFoundException.
		if (!yamlFile.exists()) {
			throw new BuildException(ZBuilderMessages.getMessage("ConfigurationParser_FILE_DNE", path));
		}
		
		FileInputStream fileStream = null;
		try {
			// SafeConstructor limits loading to standard YAML types, so tags naming Java classes
			// are rejected.
			Yaml parser = new Yaml(new SafeConstructor(new LoaderOptions()));
			fileStream = new FileInputStream(yamlFile);
			@SuppressWarnings("unchecked")
			Map<String,Object> yamlMap = (Map<String,Object>) parser.load(fileStream);
			return yamlMap;
		}
		finally {
			// Close errors are ignored so they cannot replace the parsed result or an exception
			// already thrown.
			if (fileStream != null) {
				try {
					fileStream.close();
				}
				catch (IOException e1) {
					// Ignore
				}
			}
		}
	}


	/**
	 * Convert map to JSON data
	 *
	 * @param map A map
	 * @return A JsonNode
	 * @throws JsonMappingException
	 * @throws JsonProcessingException
	 */
	public static JsonNode mapToJson(Map<String, Object> map) throws JsonMappingException, JsonProcessingException {
		return stringToJson(new ObjectMapper().writeValueAsString(map));
	}
	
	/**
	 * Load a class path resource and parse JSON data
	 *
	 * @param schemaPath Path to JSON resource
	 * @return A JsonNode
	 * @throws IOException
	 */
	public static JsonNode fileToJson(String schemaPath) throws IOException {
		return streamToJson(ConfigurationParser.class.getResourceAsStream(schemaPath));
	}
	
	/**
	 * Load a file stream and parse JSON data
	 *
	 * @param stream the file stream to parse
	 * @return A JsonNode with the stream's content
	 * @throws IOException
	 */
	public static JsonNode streamToJson(InputStream stream) throws IOException {	
		return new ObjectMapper().readTree(stream);
	}
	

	/**
	 * Parse JSON data from a string
	 *
	 * @param string JSON text
	 * @return A JsonNode
	 * @throws JsonMappingException
	 * @throws JsonProcessingException
	 */
	public static JsonNode stringToJson(String string) throws JsonMappingException, JsonProcessingException {
		return new ObjectMapper().readTree(string);
	}
}
