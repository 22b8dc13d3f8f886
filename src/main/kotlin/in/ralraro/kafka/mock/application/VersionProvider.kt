/*
 * Supplies picocli's version output from the "version" property of the classpath resource
 * version.properties.
 */
package `in`.ralraro.kafka.mock.application

import picocli.CommandLine
import java.util.Properties

class VersionProvider : CommandLine.IVersionProvider {
    override fun getVersion(): Array<String> {
        val props = Properties()
        // The stream is closed by use once the properties are loaded.
        RalraroKafkaCommand::class.java.classLoader.getResourceAsStream("version.properties").use {
            props.load(it)
        }
        return arrayOf(props.getProperty("version"))
    }

}
