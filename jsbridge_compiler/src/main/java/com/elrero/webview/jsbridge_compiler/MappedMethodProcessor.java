package com.elrero.webview.jsbridge_compiler;

import com.google.auto.service.AutoService;
import com.elrero.webview.jsbridge_annotation.JsBridgeMethod;

import java.io.Writer;
import java.util.Set;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.Messager;
import javax.annotation.processing.ProcessingEnvironment;
import javax.annotation.processing.Processor;
import javax.annotation.processing.RoundEnvironment;
import javax.annotation.processing.SupportedAnnotationTypes;
import javax.annotation.processing.SupportedSourceVersion;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.Element;
import javax.lang.model.element.ElementKind;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.TypeElement;
import javax.tools.Diagnostic;
import javax.tools.JavaFileObject;

/*
 * This class is an annotation processor that generates a JsBridgeManager class based on annotated methods.
 * It collects methods annotated with @JsBridgeMethod and creates a mapping in the generated class.
 */
@SupportedAnnotationTypes("com.elrero.webview.jsbridge_annotation.JsBridgeMethod")
@SupportedSourceVersion(SourceVersion.RELEASE_8)
@AutoService(Processor.class)
public class MappedMethodProcessor extends AbstractProcessor {

    private Messager mMessager;  // Used to report messages during processing

    /*
     * Initializes the processor with the provided environment.
     * @param processingEnv Provides access to tools like the messager and file creation utilities.
     */
    @Override
    public synchronized void init(ProcessingEnvironment processingEnv) {
        super.init(processingEnv);
        // Retrieve the messager for outputting log messages
        mMessager = processingEnv.getMessager();
    }

    /*
     * Processes the annotations and generates the JsBridgeManager class.
     * @param annotations The annotation types requested to be processed in this round.
     * @param roundEnv The round environment provides access to the annotated elements for each round of processing.
     * @return always true, claiming the annotations for this processor.
     */
    @Override
    public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment roundEnv) {
        mMessager.printMessage(Diagnostic.Kind.NOTE, "Processing Entered process method, annotations size: " + annotations.size());

        // The whole class text is rebuilt on every call. With no annotated methods the constructor
        // registers nothing, and executeMethodByName throws for every name.
        StringBuilder content = new StringBuilder();
        // Initialize the content for the generated class
        content.append("import java.util.HashMap;\n")
                .append("import java.util.Map;\n")
                .append("import android.util.Log;\n")
                .append("import android.content.Context;\n")
                .append("import com.elrero.webview.lib_jsbridge.callback.TriConsumer;\n")
                .append("import com.elrero.webview.lib_jsbridge.callback.JsCallback;\n")
                .append("public class JsBridgeManager {\n")
                .append("    private Map<String, TriConsumer<Context, Map<String, Object>, JsCallback>> methodMap = new HashMap<>();\n")
                .append("    public JsBridgeManager(Object instance) {\n");

        // Iterate through elements annotated with @JsBridgeMethod
        for (Element element : roundEnv.getElementsAnnotatedWith(JsBridgeMethod.class)) {
            if (element.getKind() != ElementKind.METHOD) {
                continue;  // Skip non-method elements
            }

            // The cast holds because the kind check above lets only methods through.
            ExecutableElement methodElement = (ExecutableElement) element;
            // The name is written verbatim into a Java string literal, so it must need no
            // escaping. The generated class has no package declaration. So the annotated method
            // must take (Context, Map<String, Object>, JsCallback) and, with its enclosing type,
            // be reachable from that class, or the generated file does not compile. Duplicate
            // names still compile, and the later put replaces the earlier entry.
            JsBridgeMethod mappedMethod = methodElement.getAnnotation(JsBridgeMethod.class);
            // Generate method mapping based on the annotation's name
            String methodName = mappedMethod.name();

            // Map the name to a lambda that casts the instance to the enclosing type and calls the method
            content.append("        methodMap.put(\"").append(methodName).append("\", (context, params, callback) -> ")
                    .append("((").append(methodElement.getEnclosingElement().asType()).append(")instance).")
                    .append(methodElement.getSimpleName()).append("(context, params, callback));\n");
        }

        mMessager.printMessage(Diagnostic.Kind.NOTE, "Processing File: --------for");

        // Add the method for executing methods by name
        content.append("    }\n")
                .append("    public void executeMethodByName(Context context, String methodName, Map<String,Object> params, JsCallback callback) throws Throwable {\n")
                .append("        TriConsumer<Context, Map<String, Object>, JsCallback> method = methodMap.get(methodName);\n")
                .append("        Log.d(\"JavascriptBridgeLog\", \"\" + method +\"------\"+ (method != null));\n")
                .append("        if (method != null) {\n")
                .append("            method.accept(context, params, callback);\n")
                .append("        } else {\n")
                .append("            throw new RuntimeException(\"Method not found: \" + methodName);\n")
                .append("        }\n")
                .append("    }\n")
                .append("}\n");

        // process runs once per round, including a final round with no annotated elements, and the
        // Filer accepts a given type name only once per compilation. Any later createSourceFile
        // call for JsBridgeManager throws, and the catch below only reports it as a NOTE.
        try {
            // Create a new source file for the generated class
            JavaFileObject bridgeFile = processingEnv.getFiler().createSourceFile("JsBridgeManager");
            mMessager.printMessage(Diagnostic.Kind.NOTE, "Processing File: " + bridgeFile.toUri());

            // Write the generated content to the new source file
            try (Writer writer = bridgeFile.openWriter()) {
                writer.write(content.toString());
            } catch (Exception exception) {
                mMessager.printMessage(Diagnostic.Kind.NOTE, "ProcessingException: " + exception);
                exception.printStackTrace();
            }
        } catch (Exception exception) {
            mMessager.printMessage(Diagnostic.Kind.NOTE, "ProcessingException: " + exception);
            exception.printStackTrace();
        }
        // Returning true indicates that the annotations are claimed by this processor
        return true;
    }
}
