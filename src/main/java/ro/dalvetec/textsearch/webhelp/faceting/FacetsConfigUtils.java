package ro.dalvetec.textsearch.webhelp.faceting;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.apache.lucene.facet.FacetsConfig;
import org.apache.lucene.facet.taxonomy.directory.DirectoryTaxonomyReader;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import ro.dalvetec.textsearch.FacetsConfigurationFileNotFoundException;
import ro.dalvetec.textsearch.TaxonomyIndexNotFoundException;

/**
 * Reads the facets configuration, a JSON file in the taxonomy directory that maps each dimension
 * to its flags, for example <code>{"Product": {"hierarchical": true}, "OS": {"multiValued": true}}</code>.
 */
public final class FacetsConfigUtils {

    private static final Logger logger = LoggerFactory.getLogger(FacetsConfigUtils.class.getName());

    /**
     * The name of the configuration file in the taxonomy directory.
     */
    public static final String FACETS_CONFIGURATION_FILE_NAME = "facets-config.json";

    private FacetsConfigUtils() {
    }

    /**
     * @param taxonomyDir The taxonomy directory, may be <code>null</code>.
     * @return The configuration of the dimensions; none when the file is missing or unreadable.
     */
    public static FacetsConfig getFacetsConfig(File taxonomyDir) {
        FacetsConfig config = new FacetsConfig();
        try {
            JsonObject dimensions = readConfiguration(taxonomyDir);
            if (dimensions != null) {
                for (Map.Entry<String, JsonElement> dim : dimensions.entrySet()) {
                    JsonObject flags = dim.getValue().isJsonObject() ? dim.getValue().getAsJsonObject() : new JsonObject();
                    config.setHierarchical(dim.getKey(), flag(flags, "hierarchical"));
                    config.setMultiValued(dim.getKey(), flag(flags, "multiValued"));
                    config.setRequireDimCount(dim.getKey(), flag(flags, "requireDimCount"));
                }
            }
        } catch (IOException | RuntimeException e) {
            logger.error("Cannot read the facets configuration: ", e);
        }
        return config;
    }

    /**
     * Keeps in the configuration file only the dimensions that the taxonomy index holds.
     *
     * @param taxonomyDir The taxonomy directory.
     * @throws TaxonomyIndexNotFoundException When there is no taxonomy index.
     * @throws FacetsConfigurationFileNotFoundException When there is no configuration file.
     */
    public static void filterFacets(File taxonomyDir)
            throws TaxonomyIndexNotFoundException, FacetsConfigurationFileNotFoundException {
        File configFile = getConfigurationFile(taxonomyDir);
        if (configFile == null || !configFile.isFile()) {
            throw new FacetsConfigurationFileNotFoundException("No facets configuration at: " + configFile);
        }
        try (Directory dir = FSDirectory.open(taxonomyDir.toPath())) {
            if (!DirectoryReader.indexExists(dir)) {
                throw new TaxonomyIndexNotFoundException("No taxonomy index at: " + taxonomyDir);
            }
            JsonObject dimensions = readConfiguration(taxonomyDir);
            JsonObject kept = new JsonObject();
            try (DirectoryTaxonomyReader reader = new DirectoryTaxonomyReader(dir)) {
                for (Map.Entry<String, JsonElement> dim : dimensions.entrySet()) {
                    if (reader.getOrdinal(dim.getKey()) != DirectoryTaxonomyReader.INVALID_ORDINAL) {
                        kept.add(dim.getKey(), dim.getValue());
                    }
                }
            }
            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            Files.write(configFile.toPath(), gson.toJson(kept).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new TaxonomyIndexNotFoundException("Cannot read the taxonomy index at " + taxonomyDir + ": " + e);
        }
    }

    private static File getConfigurationFile(File taxonomyDir) {
        return taxonomyDir == null ? null : new File(taxonomyDir, FACETS_CONFIGURATION_FILE_NAME);
    }

    private static JsonObject readConfiguration(File taxonomyDir) throws IOException {
        JsonObject dimensions = null;
        File configFile = getConfigurationFile(taxonomyDir);
        if (configFile != null && configFile.isFile()) {
            String json = new String(Files.readAllBytes(configFile.toPath()), StandardCharsets.UTF_8);
            dimensions = JsonParser.parseString(json).getAsJsonObject();
        }
        return dimensions;
    }

    private static boolean flag(JsonObject flags, String name) {
        return flags.has(name) && flags.get(name).getAsBoolean();
    }
}
