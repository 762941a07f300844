/*
 * Gives the ahead-of-time build reflection hints for classes that are reached only by reflection
 * at runtime. Spring's AOT processing instantiates Pistas and calls registerHints, which adds
 * three groups. The first is a fixed list of Hibernate state classes with their INSTANCE field.
 * The second is Caffeine's generated classes, found by listing class files in its package. The
 * third is every concrete ConstraintValidator under com.welvitia, found by a classpath scan. Both
 * scans use the class loader handed to the registrar, so they see the classpath of the build.
 */
package com.welvitia.common.config;

import jakarta.validation.ConstraintValidator;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.List;

import org.springframework.aot.hint.MemberCategory;
import org.springframework.aot.hint.RuntimeHints;
import org.springframework.aot.hint.RuntimeHintsRegistrar;
import org.springframework.aot.hint.TypeReference;
import org.springframework.beans.factory.annotation.AnnotatedBeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.ImportRuntimeHints;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.type.filter.AssignableTypeFilter;

/**
 * Le entrega al AOT las pistas de reflexión que no puede descubrir leyendo el código: estados de
 * Hibernate, clases generadas de Caffeine y los {@link ConstraintValidator} propios.
 *
 * <p>En el JVM las pistas se ignoran.
 */
@Configuration(proxyBeanMethods = false)
@ImportRuntimeHints(NativoConfig.Pistas.class)
public class NativoConfig {

    /**
     * Used as a type-name prefix and, with dots turned into slashes, as the resource path that is
     * scanned.
     */
    private static final String CAFFEINE = "com.github.benmanes.caffeine.cache";
    /**
     * The validator scan starts at this package, so validators outside it get no hint.
     */
    private static final String WELVITIA = "com.welvitia";

    // Clases de org.hibernate.persister.state.internal cuyo campo INSTANCE se lee por reflexión.
    private static final List<String> ESTADOS_HIBERNATE = List.of(
            "AuditStateManagement",
            "HistoryStateManagement",
            "NativeTemporalStateManagement",
            "SoftDeleteStateManagement",
            "StandardStateManagement",
            "TemporalStateManagement");

    static class Pistas implements RuntimeHintsRegistrar {

        @Override
        public void registerHints(RuntimeHints hints, ClassLoader cargador) {
            // Se registran por nombre, sin cargar las clases.
            for (String simple : ESTADOS_HIBERNATE) {
                // A TypeReference built from a string does not load the class, and withField
                // registers only that one field.
                hints.reflection().registerType(
                        TypeReference.of("org.hibernate.persister.state.internal." + simple),
                        tipo -> tipo.withField("INSTANCE"));
            }

            // Las clases generadas de Caffeine se construyen por reflexión.
            for (String clase : generadasDeCaffeine(cargador)) {
                // Each simple name becomes a full type name, so a file PSW.class yields
                // com.github.benmanes.caffeine.cache.PSW.
                hints.reflection().registerType(
                        TypeReference.of(CAFFEINE + "." + clase),
                        MemberCategory.INVOKE_DECLARED_CONSTRUCTORS,
                        MemberCategory.ACCESS_DECLARED_FIELDS);
            }

            // Los ConstraintValidator propios los instancia e invoca el validador por reflexión.
            for (String clase : validadoresPropios(cargador)) {
                // Declared constructors cover creating the validator, including non-public ones,
                // and public methods cover initialize and isValid.
                hints.reflection().registerType(TypeReference.of(clase),
                        MemberCategory.INVOKE_DECLARED_CONSTRUCTORS,
                        MemberCategory.INVOKE_PUBLIC_METHODS);
            }
        }

        /** Las implementaciones concretas de {@link ConstraintValidator} bajo {@code com.welvitia}. */
        private static List<String> validadoresPropios(ClassLoader cargador) {
            // Passing false turns off the default @Component filters, so only the type filter
            // added below selects classes.
            ClassPathScanningCandidateComponentProvider buscador =
                    new ClassPathScanningCandidateComponentProvider(false) {
                        @Override
                        protected boolean isCandidateComponent(AnnotatedBeanDefinition metadato) {
                            // The default check also requires an independent class, so this
                            // override accepts any concrete type that is neither an interface nor
                            // abstract.
                            return metadato.getMetadata().isConcrete();
                        }
                    };
            // The resource loader is built on the given class loader so the scan reads the build's
            // classpath.
            buscador.setResourceLoader(new PathMatchingResourcePatternResolver(cargador));
            buscador.addIncludeFilter(new AssignableTypeFilter(ConstraintValidator.class));

            // Returns fully qualified class names, or an empty list when nothing matches.
            return buscador.findCandidateComponents(WELVITIA).stream()
                    .map(definicion -> definicion.getBeanClassName())
                    .toList();
        }

        /**
         * Los nombres simples de las clases del paquete de Caffeine que solo tienen mayúsculas,
         * que es como nombra sus clases generadas.
         */
        private static List<String> generadasDeCaffeine(ClassLoader cargador) {
            try {
                // The classpath*: prefix gathers matching class files from every jar and
                // directory, not only the first one that has the package.
                Resource[] clases = new PathMatchingResourcePatternResolver(cargador)
                        .getResources("classpath*:" + CAFFEINE.replace('.', '/') + "/*.class");
                // BoundedLocalCache.class is stripped to BoundedLocalCache, which has lowercase
                // letters and is dropped, while PSW is kept. Digits and underscores also fail
                // isUpperCase.
                return Arrays.stream(clases)
                        .map(Resource::getFilename)
                        .filter(nombre -> nombre != null && nombre.endsWith(".class"))
                        .map(nombre -> nombre.substring(0, nombre.length() - ".class".length()))
                        .filter(nombre -> !nombre.isEmpty()
                                && nombre.chars().allMatch(Character::isUpperCase))
                        .toList();
            } catch (IOException e) {
                // It is wrapped as unchecked because registerHints cannot throw IOException, and
                // the failure aborts hint registration.
                throw new UncheckedIOException(e);
            }
        }
    }
}
