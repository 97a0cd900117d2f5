/*
 * Wraps an object whose class carries the Service annotation and drives it through the ServiceWS
 * lifecycle. The constructor reflects over the object's class. It injects this wrapper into
 * Wrapper-annotated fields, builds a Description from the class annotation, and pairs each
 * Parameter-annotated field with a parameter built from the field's type, keeping both in two
 * parallel arrays. Values move between the two through setField (parameter to field) and
 * setParameter (field to parameter), each holding the wrapped object's monitor. configure, run,
 * refresh, update and kill run the methods bearing their matching annotation (Initialize for
 * configure) on a shared cached thread pool, wait for them, and put failures into a concurrent
 * queue that errors() returns. A Task returned by such a method then starts an external command
 * whose process kill can destroy.
 */
package org.belvinia.alligator.service;

import java.io.File;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Logger;

import lombok.AccessLevel;
import lombok.Data;
import lombok.Getter;
import lombok.Setter;
import lombok.Value;
import lombok.experimental.Accessors;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteWatchdog;
import org.apache.commons.exec.Executor;
import org.apache.commons.exec.LogOutputStream;
import org.apache.commons.exec.PumpStreamHandler;
import org.belvinia.Configuration;
import org.belvinia.alligator.ServiceWS;
import org.belvinia.alligator.service.annotation.Initialize;
import org.belvinia.alligator.service.annotation.Kill;
import org.belvinia.alligator.service.annotation.Launch;
import org.belvinia.alligator.service.annotation.Refresh;
import org.belvinia.alligator.service.annotation.Service;
import org.belvinia.alligator.service.annotation.Update;
import org.belvinia.alligator.service.annotation.Wrapper;
import org.belvinia.alligator.service.output.LineOutputHandler;
import org.belvinia.alligator.service.output.NoOutputHandler;
import org.belvinia.alligator.service.parameter.BooleanParameter;
import org.belvinia.alligator.service.parameter.FileParameter;
import org.belvinia.alligator.service.parameter.FloatParameter;
import org.belvinia.alligator.service.parameter.IntegerParameter;
import org.belvinia.alligator.service.parameter.ModelParameter;
import org.belvinia.alligator.service.parameter.ModelSetParameter;
import org.belvinia.alligator.service.parameter.MultipleChoiceParameter;
import org.belvinia.alligator.service.parameter.MultipleLineTextParameter;
import org.belvinia.alligator.service.parameter.SingleChoiceParameter;
import org.belvinia.alligator.service.parameter.SingleLineTextParameter;
import org.belvinia.model.Model;
import org.reflections.ReflectionUtils;

/**
 *
 * Wraps a service that is annotated using the Service annotation.
 */
@Getter(AccessLevel.PACKAGE)
@Accessors(fluent = true)
public final class AnnotatedService implements ServiceWS {
    
    //--------------
    // Instantiation
    //--------------
    
    /**
     * Creates an annotated service out of an annotated object.
     */
    private AnnotatedService (final Object wrapped) {
        
        // The logger is named after the wrapped class, so messages are attributed to the service
        // implementation. It is created before the try block so the catch below can use it.
        this.logger = Logger.getLogger(wrapped.getClass().getName());
        
        try {
            
            // Assigned first because buildParameter and setParameter, called further down, read
            // this field and synchronize on it.
            this.wrapped = wrapped;
            
            // Set all fields with @Wrapper annotation to this object.
            for (final Field wrappedField : 
                ReflectionUtils.getAllFields(
                    wrapped.getClass(), 
                    ReflectionUtils.withAnnotation(Wrapper.class)))
            {
                // Wrapper fields may be private. Accessibility is granted so set() can write them,
                // and it is left granted afterwards.
                wrappedField.setAccessible(true);
                // If a Wrapper field's type cannot hold an AnnotatedService, set throws
                // IllegalArgumentException, which the catch below turns into an AssertionError.
                wrappedField.set(wrapped, this);
            }
            
            // Initialize the description field.
            final Service annotation = wrapped.getClass().getAnnotation(Service.class);
            // If the class has no Service annotation, annotation is null and the first accessor
            // throws NullPointerException, which also ends in the AssertionError below. Each
            // fluent call feeds its result to the next.
            this.description = Description
                .empty(wrapped.getClass())
                .name(annotation.name())
                .shortname(annotation.shortname())
                .help(annotation.help())
                .version(annotation.version())
                .authors(annotation.authors())
                .tool(annotation.tool());
            // EnumSet.copyOf throws IllegalArgumentException on an empty collection because it
            // cannot tell the element type. The length check avoids that, so a service with no
            // keywords leaves the keywords as Description.empty set them.
            if (annotation.keywords().length != 0)
                this.description.keywords(EnumSet.copyOf(
                    Arrays.asList(annotation.keywords())));
            
            //Construct parameters after setting the wrappers.
            final Set<Field> annotated = ReflectionUtils.getAllFields(
                wrapped.getClass(),
                ReflectionUtils.withAnnotation(
                    org.belvinia.alligator.service.annotation.Parameter.class));
            // parameters and fields are parallel: parameters[i] always describes fields[i].
            // fieldOfParameter and parameterOfField rely on this pairing. The order follows the
            // iteration order of the reflected field set, which is not sorted.
            this.parameters = new Parameter<?>[annotated.size()];
            this.fields = annotated.toArray(
                new Field[annotated.size()]);
            
            // For each field, the parameter is built first, with a default taken from the field's
            // current value. setParameter then copies that same value into the parameter, or
            // unsets it when the value is null. parameters[i] must be stored before setParameter
            // runs, since setParameter finds the parameter through parameterOfField.
            for (int i = 0; i != fields.length; ++i){
                final Field field = fields[i];
                parameters[i] = buildParameter(field);
                final Parameter<?> p = parameters[i];
                this.logger.finest(
                    "Using parameter '" + p.name + "' "
                    + "for field '" + field.getName() + "'.");
                setParameter(field);
            }
            // The description receives the parameters only after every field has been paired and
            // synchronized.
            description.parameters(parameters);
        } 
        catch (final Exception e) {
            // Any failure is logged and rethrown as AssertionError. Failures include reflection
            // errors, a missing class annotation and a field type with no matching parameter kind.
            // AssertionError is an Error, so callers that catch Exception do not catch it.
            this.logger.warning(
                "Cannot create annotated service, because: " + e);
            throw new AssertionError(e);
        }
    }
    
    /**
     * Creates an annotated service out of an annotated object.
     */
    public static AnnotatedService of (final Object wrapped) {
        // Wraps an existing instance, so the caller keeps a reference to the same object the
        // wrapper reflects over.
        return new AnnotatedService(wrapped);
    }
    
    /**
     * Creates an annotated service out of an annotated class.
     */
    public static AnnotatedService of (final Class<?> wrapped) {
        try {
            // Class.newInstance needs an accessible no-argument constructor. Instantiation and
            // access failures become IllegalArgumentException, but exceptions thrown by the
            // constructor body itself are not caught here.
            return new AnnotatedService(wrapped.newInstance());
        } 
        catch (final InstantiationException e) {
            throw new IllegalArgumentException(e);
        }
        catch (final IllegalAccessException e) {
            throw new IllegalArgumentException(e);
        }
    }
    
    private final Logger logger;
    /**
     * Collects every command executor that Task.run starts, so kill can destroy their processes.
     * Copy-on-write lets kill iterate while pool threads are still adding.
     */
    private final List<Executor> executors = new CopyOnWriteArrayList<Executor>(); 
    private final Object wrapped;
    private final Description description;
    /**
     * Failure messages from method invocations, command runs and waits. The queue is concurrent
     * because pool threads add to it while errors() takes snapshots.
     */
    private final Queue<String> errors = new ConcurrentLinkedQueue<String>();
    private final Parameter<?>[] parameters;
    private final Field[] fields;
    /**
     * Creates threads on demand for each MethodExecution. kill calls shutdownNow on it, after
     * which further submissions are rejected.
     */
    private final ExecutorService executionPool =
        Executors.newCachedThreadPool();
    /**
     * Filled lazily by examples(), which maps each example to the annotated method that produced
     * it. This is a plain HashMap with no locking.
     */
    @Getter
    private final Map<Example, Method> methodOfExample = 
        new HashMap<Example, Method>();
    
    
    //-------------------
    // Conversion methods
    //-------------------
    
    /**
     * Gets the annotated field that corresponds to a parameter.
     */
    public Field fieldOfParameter (final Parameter<?> parameter) {
        // The match uses Parameter.equalsUnset rather than identity or equals, so parameters from
        // another Description can still be paired with a field. The first match wins, and no match
        // throws IllegalArgumentException with no message.
        for (int i = 0; i != parameters.length; ++i)
            if (parameter.equalsUnset(parameters[i]))
                return fields[i];
        throw new IllegalArgumentException();
    }
    
    /**
     * Gets the parameter that corresponds to a field.
     */
    public Parameter<?> parameterOfField (final Field field) {
        // Field.equals compares declaring class, name and type, so Field instances obtained by
        // separate reflection calls still match.
        for (int i = 0; i != parameters.length; ++i)
            if (field.equals(fields[i]))
                return parameters[i];
        throw new IllegalArgumentException();
    }
    
    /**
     * Builds a parameter from an annotated field.
     */
    public Parameter<?> buildParameter (final Field field) {
        // Holds the wrapped object's monitor, so reading the field cannot interleave with
        // setField, setParameter or any method run with autoSynchronization.
        synchronized(wrapped) {
            
            final org.belvinia.alligator.service.annotation.Parameter annotation = 
                field.getAnnotation(
                    org.belvinia.alligator.service.annotation.Parameter.class);
            final Class<?> type = field.getType();
            Parameter<?> result = null;
            
            try {
                field.setAccessible(true);
                // The current field value becomes the parameter's default. A primitive field is
                // boxed and is never null, so it always yields a default; for example, an int left
                // at 0 gives default 0.
                final Object fv = field.get(wrapped);
                
                if (type.equals(boolean.class) || type.equals(Boolean.class)) {
                    result = BooleanParameter.create(
                        annotation.name(), annotation.help(), annotation.direction());
                    if (fv != null)
                        result = BooleanParameter.of(result)
                            .withDefault((Boolean) fv);
                }
                else if (
                    type.equals(byte.class)
                    || type.equals(short.class)
                    || type.equals(int.class)
                    || type.equals(long.class)
                    || type.equals(Byte.class)
                    || type.equals(Short.class)
                    || type.equals(Integer.class)
                    || type.equals(Long.class)
                    || type.equals(BigInteger.class))
                {
                    result = IntegerParameter.create(
                        annotation.name(), annotation.help(), annotation.direction());
                    // Integral values pass through their decimal string into BigInteger; for
                    // example, Long 42 becomes "42" and then BigInteger 42.
                    if (fv != null)
                        result = IntegerParameter.of(result)
                            .withDefault(new BigInteger(fv.toString()));
                }
                else if (
                    type.equals(float.class)
                    || type.equals(double.class)
                    || type.equals(Float.class)
                    || type.equals(Double.class)
                    || type.equals(BigDecimal.class))
                {
                    result = FloatParameter.create(
                        annotation.name(), annotation.help(), annotation.direction());
                    // Every floating value, BigDecimal included, is parsed into the nearest
                    // double, so BigDecimal digits beyond double precision are lost in the
                    // default.
                    if (fv != null)
                        result = FloatParameter.of(result)
                            .withDefault(Double.valueOf(fv.toString()));
                }
                else if (type.equals(String.class)) {
                    // The multiline flag chooses between the two text parameter kinds. setField
                    // and setParameter later tell them apart with instanceof rather than by field
                    // type.
                    if (annotation.multiline()) {
                        result = MultipleLineTextParameter.create(
                            annotation.name(), annotation.help(), annotation.direction());
                        if (fv != null)
                            result = MultipleLineTextParameter.of(result)
                                .withDefault((String) fv);
                    }
                    else {
                        result = SingleLineTextParameter.create(
                            annotation.name(), annotation.help(), annotation.direction());
                        if (fv != null)
                            result = SingleLineTextParameter.of(result)
                                .withDefault((String) fv);
                    }
                }
                else if (type.isEnum()) {
                    // Choices are the constants' toString values, not their name(). For example, a
                    // constant FAST whose toString is "fast" becomes choice "fast", and setField
                    // maps "fast" back to FAST.
                    final List<String> choices = new ArrayList<String>();
                    for (final Object x : EnumSet.allOf(
                        (Class<Enum>) type))
                    {
                        choices.add(x.toString());
                    }
                    result = SingleChoiceParameter.create(
                        annotation.name(), annotation.help(), annotation.direction(), choices);
                    if (fv != null)
                        result = SingleChoiceParameter.of(result)
                            .withDefault(fv.toString());
                }
                else if (type.equals(File.class)) {
                    // An empty contenttype string means none was given. Unlike the scalar
                    // branches, this one and the branches below take no default from the field
                    // value.
                    if (!"".equals(annotation.contenttype()))
                        result = FileParameter.create(
                            annotation.name(), annotation.help(), annotation.direction(),
                            annotation.contenttype());
                    else
                        result = FileParameter.create(
                            annotation.name(), annotation.help(), annotation.direction());
                }
                else if (type.equals(Model.class)) {
                    // A non-empty formalism array is passed through; otherwise the parameter is
                    // created without a formalism restriction.
                    if (annotation.formalism().length != 0)
                        result = ModelParameter.create(
                            annotation.name(), annotation.help(), annotation.direction(),
                            annotation.formalism());
                    else
                        result = ModelParameter.create(
                            annotation.name(), annotation.help(), annotation.direction());
                } 
                else if (
                    (type.equals(Set.class) || type.equals(List.class))
                    && annotation.underlying().equals(Model.class))
                {
                    // Reached only for fields declared exactly as Set or List whose annotation
                    // names Model as the underlying type. A Set or List of any other underlying
                    // type falls through to the final error.
                    if (annotation.formalism().length != 0)
                        result = ModelSetParameter.create(
                            annotation.name(), annotation.help(), annotation.direction(),
                            annotation.formalism());
                    else
                        result = ModelSetParameter.create(
                            annotation.name(), annotation.help(), annotation.direction());
                } 
                else if (type.equals(EnumSet.class)) {
                    // The annotation's underlying class must be an enum, because the choices and,
                    // in setField, the EnumSet element type come from it.
                    if (!Enum.class.isAssignableFrom(annotation.underlying())) {
                        throw new IllegalArgumentException(
                                "Underlying type '" + type.getName() + "' "
                                        + "is not an enumeration.");
                    }
                    // The choices are built the same way as in the enum branch: one entry per
                    // constant, using toString.
                    final List<String> choices = new ArrayList<String>();
                    final Class<? extends Enum> underlying = 
                            (Class<? extends Enum>) annotation.underlying();
                    for (final Object x : EnumSet.allOf(underlying)) {
                        choices.add(x.toString());
                    }
                    result = MultipleChoiceParameter.create(
                            annotation.name(), annotation.help(), annotation.direction(), choices);
                }
                else {
                    // Any other declared type, including arrays and collections other than the
                    // ones above, is rejected.
                    throw new IllegalArgumentException(
                        "Type '" + type.getName() + "' "
                        + "does not have any corresponding parameter type.");
                }           
            }
            catch (final IllegalArgumentException e) {
                // IllegalArgumentException is logged and rethrown unchanged.
                this.logger.warning(e.getMessage());
                throw e;
            }
            catch (final ClassCastException e) {
                // A ClassCastException, for example from a field value of an unexpected runtime
                // class, is converted to IllegalArgumentException. Callers then handle only that
                // one type.
                this.logger.warning(e.getMessage());
                throw new IllegalArgumentException(e);
            }
            catch (final IllegalAccessException e) {
                this.logger.warning(e.getMessage());
                // An IllegalAccessException is converted to IllegalArgumentException in the same
                // way.
                throw new IllegalArgumentException(e);
            }
            finally {
                // Runs on every exit path, resetting the accessibility flag of this Field instance
                // after reading it.
                field.setAccessible(false);
            }
            
            // Every branch that does not throw assigns result, so the null initial value is never
            // returned.
            return result;
        }
    }
    
    /**
     * Sets the value of a field from a parameter.
     */
    public void setField (final Parameter<?> parameter) {
        // Looks up the field and writes it under the wrapped object's monitor, the same lock used
        // by buildParameter, setParameter and auto-synchronized methods.
        synchronized(wrapped) {
            // Throws IllegalArgumentException before any write if no stored parameter equalsUnset
            // the given one.
            final Field field = fieldOfParameter(parameter);
            final org.belvinia.alligator.service.annotation.Parameter annotation = 
                field.getAnnotation(
                    org.belvinia.alligator.service.annotation.Parameter.class);
            final Class<?> type = field.getType();
            
            try {
                field.setAccessible(true);
                // Each branch returns right after its write. The finally block still runs on
                // return, so setParameter resynchronizes the stored parameter on every path.
                if (type.equals(boolean.class) || type.equals(Boolean.class)) {
                    field.set(wrapped, BooleanParameter.of(parameter).getValue());
                    return;
                }
                if (type.equals(byte.class) || type.equals(Byte.class)) {
                    // byteValue keeps only the low 8 bits of the BigInteger; for example, 300 is
                    // stored as 44.
                    field.set(wrapped,
                        IntegerParameter.of(parameter)
                        .getValue().byteValue());
                    return;
                }
                if (type.equals(short.class) || type.equals(Short.class)) {
                    // shortValue keeps the low 16 bits, so values outside the short range wrap
                    // around.
                    field.set(wrapped,
                        IntegerParameter.of(parameter)
                        .getValue().shortValue());
                    return;
                }
                if (type.equals(int.class) || type.equals(Integer.class)) {
                    // intValue keeps the low 32 bits, so values outside the int range wrap around.
                    field.set(wrapped,
                        IntegerParameter.of(parameter)
                        .getValue().intValue());
                    return;
                }
                if (type.equals(long.class) || type.equals(Long.class)) {
                    // longValue keeps the low 64 bits, so values outside the long range wrap
                    // around.
                    field.set(wrapped,
                        IntegerParameter.of(parameter)
                        .getValue().longValue());
                    return;
                }
                if (type.equals(BigInteger.class)) {
                    // The value is rebuilt from its decimal string, giving a new BigInteger of
                    // equal value.
                    field.set(wrapped,
                        new BigInteger(IntegerParameter.of(parameter)
                        .getValue().toString()));
                    return;
                }
                if (type.equals(float.class) || type.equals(Float.class)) {
                    // The floating value is narrowed to float, which rounds to the nearest float.
                    field.set(wrapped,
                        FloatParameter.of(parameter)
                        .getValue().floatValue());
                    return;
                }
                if (type.equals(double.class) || type.equals(Double.class)) {
                    field.set(wrapped,
                        FloatParameter.of(parameter).getValue());
                    return;
                }
                if (type.equals(BigDecimal.class)) {
                    // BigDecimal.valueOf goes through Double.toString, so the double 0.1 becomes
                    // BigDecimal 0.1 rather than its long binary expansion.
                    field.set(wrapped,
                        BigDecimal.valueOf(FloatParameter.of(parameter)
                        .getValue().doubleValue()));
                    return;
                }
                if (type.equals(String.class)) {
                    // For a String field whose parameter is neither text kind, the field is left
                    // unchanged and the method returns normally.
                    if (parameter instanceof SingleLineTextParameter) {
                        field.set(wrapped,
                                SingleLineTextParameter.of(parameter).getValue());
                        return;
                    }
                    if (parameter instanceof MultipleLineTextParameter) {
                        field.set(wrapped,
                                MultipleLineTextParameter.of(parameter).getValue());
                    }
                    return;
                }
                if (type.isEnum()) {
                    // The selection is matched against each constant's trimmed toString, mirroring
                    // how buildParameter created the choices. The matching constant is then
                    // resolved by name(), which yields that same constant.
                    final String selection =
                        SingleChoiceParameter.of(parameter).getSelection();
                    for (final Object x : EnumSet.allOf((Class<Enum>) type)) {
                        if (x.toString().trim().equals(selection.trim())) {
                            field.set(wrapped,
                                Enum.valueOf((Class<Enum>) type,
                                ((Enum) x).name()));
                            return;
                        }
                    }
                    // No constant matched the selection; this is logged and rethrown by the catch
                    // below, and the finally still resynchronizes.
                    throw new IllegalArgumentException();
                }
                
                if (type.equals(File.class)) {
                    field.set(wrapped, FileParameter.of(parameter).getFile());
                    return;
                }
                
                if (type.equals(Model.class)) {
                    field.set(wrapped, ModelParameter.of(parameter).getModel());
                    return;
                }
                
                // This case is chosen by the parameter's kind, not the field's type. For fields
                // declared as List or Set, a new ArrayList or HashSet replaces the old value, so
                // previously held models are dropped. The existing collection is reused only for
                // other declared types.
                if (parameter instanceof ModelSetParameter) {
                    final ModelSetParameter p = 
                        ModelSetParameter.of(parameter);
                    Collection<Model> models = 
                        (Collection<Model>) field.get(wrapped);
                    if (type.equals(List.class))
                        models = new ArrayList<Model>();
                    else if (type.equals(Set.class))
                        models = new HashSet<Model>();
                    for (final Model model : p.getModels())
                        models.add(model);
                    field.set(wrapped, models);
                    return;
                }
                
                // The whole EnumSet is rebuilt from the selected strings and replaces the field
                // value.
                if (type.equals(EnumSet.class)) {
                    if (!Enum.class.isAssignableFrom(annotation.underlying())) {
                        throw new IllegalArgumentException(
                                "Underlying type '" + type.getName() + "' "
                                        + "is not an enumeration.");
                    }
                    final Class<? extends Enum> underlying =
                            (Class<? extends Enum>) annotation.underlying();
                    // noneOf yields an empty set of the underlying enum, so an empty selection
                    // stores an empty EnumSet rather than null.
                    final EnumSet replacement = EnumSet.noneOf(
                            underlying);
                    // Every selected choice must match an enumeration constant.
                    selections:
                    for (final String selection :
                            MultipleChoiceParameter.of(parameter).getSelection()) {
                        // Matching uses the trimmed toString, as the choices were built in
                        // buildParameter. For example, selection "b " matches a constant whose
                        // toString is "b", and continue selections moves on to the next string.
                        for (final Object x : EnumSet.allOf(underlying)) {
                            if (x.toString().trim().equals(selection.trim())) {
                                replacement.add(
                                        Enum.valueOf(underlying, ((Enum) x).name()));
                                continue selections;
                            }
                        }
                        // Reached only when no constant matched the current selection, so the
                        // field keeps its old EnumSet.
                        throw new IllegalArgumentException();
                    }
                    field.set(wrapped, replacement);
                    return;
                }
                
                // Field types not handled above, matching the cases buildParameter rejects.
                throw new IllegalArgumentException("Type '" + type.getName()
                        + "' does not have any corresponding parameter type.");
            }
            catch (final IllegalArgumentException e) {
                this.logger.warning(e.getMessage());
                // Failures are logged and rethrown. Because the finally block then calls
                // setParameter, an exception thrown there would replace this one.
                throw e;
            }
            catch (final ClassCastException e) {
                this.logger.warning(e.getMessage());
                // A ClassCastException, for example from a parameter of the wrong kind for the
                // field, is converted to IllegalArgumentException.
                throw new IllegalArgumentException(e);
            }
            catch (final IllegalAccessException e) {
                this.logger.warning(e.getMessage());
                // An IllegalAccessException is converted to IllegalArgumentException in the same
                // way.
                throw new IllegalArgumentException(e);
            }
            finally {
                // Runs even after a failed write, so the stored parameter always ends up mirroring
                // whatever the field now holds.
                field.setAccessible(false);
                
                // Keep the parameter in sync with the field value.
                setParameter(field);
            }
        }
    }
    
    /**
     * Sets the value of a parameter from the corresponding field.
     */
    public void setParameter (final Field field) {
        // The lookup happens before the lock. It reads only the parallel arrays, which the
        // constructor fills once, and throws IllegalArgumentException for a field this wrapper
        // does not manage.
        final Parameter<?> parameter = parameterOfField(field);
        synchronized(wrapped) {
            final Class<?> type = field.getType();
            try {
                field.setAccessible(true);
                // field.get boxes primitive values, which is why the casts below use wrapper
                // classes for both primitive and wrapper fields.
                final Object value = field.get(wrapped);
                // If value is null, parameter is unset.
                if (value == null) {
                    // Only reference-typed fields can reach this, since boxed primitives are never
                    // null.
                    parameter.unset();
                    return;
                }
                // The isPrimitive check adds nothing beyond equals(boolean.class); both primitive
                // and wrapper booleans take this branch.
                if ((type.isPrimitive() 
                        && type.equals(boolean.class))
                    || type.equals(Boolean.class)) 
                {
                    BooleanParameter.of(parameter).setValue((Boolean) value);
                } 
                else if (type.equals(byte.class) 
                    || type.equals(Byte.class)) 
                {
                    // The integral branches widen to BigInteger exactly, so no value is lost in
                    // this direction.
                    IntegerParameter.of(parameter).setValue(
                        BigInteger.valueOf(((Byte) value).byteValue()));
                } 
                else if (type.equals(short.class) 
                    || type.equals(Short.class)) 
                {
                    IntegerParameter.of(parameter).setValue(
                        BigInteger.valueOf(((Short) value).shortValue()));
                } 
                else if (type.equals(int.class) 
                    || type.equals(Integer.class)) 
                {
                    IntegerParameter.of(parameter).setValue(
                        BigInteger.valueOf(((Integer) value).intValue()));
                } 
                else if (type.equals(long.class) 
                    || type.equals(Long.class)) 
                {
                    IntegerParameter.of(parameter).setValue(
                        BigInteger.valueOf(((Long) value).longValue()));
                } 
                else if (type.equals(BigInteger.class)) {
                    IntegerParameter.of(parameter).setValue((BigInteger) value);
                }
                else if (type.equals(float.class) 
                    || type.equals(Float.class)) 
                {
                    // Widening a float to double keeps the float's binary value; for example, 0.1f
                    // becomes 0.10000000149011612.
                    FloatParameter.of(parameter).setValue(
                        ((Float) value).doubleValue());
                } 
                else if (type.equals(double.class) 
                    || type.equals(Double.class)) 
                {
                    FloatParameter.of(parameter).setValue(((Double) value));
                } 
                else if (type.equals(BigDecimal.class)) {
                    // BigDecimal.doubleValue rounds to the nearest double, so digits beyond double
                    // precision are lost.
                    FloatParameter.of(parameter).setValue(((BigDecimal) value)
                        .doubleValue());
                }
                else if (type.equals(String.class)) {
                    // A String field whose parameter is neither text kind leaves the parameter
                    // unchanged.
                    if (parameter instanceof SingleLineTextParameter) {
                        SingleLineTextParameter.of(parameter).setValue(
                            (String) value);
                    } 
                    else if (parameter instanceof MultipleLineTextParameter) {
                        MultipleLineTextParameter.of(parameter).setValue(
                            (String) value);
                    }
                }
                else if (type.isEnum()) {
                    // Selects by toString, matching the choices buildParameter created from each
                    // constant's toString.
                    SingleChoiceParameter.of(parameter).select(
                        value.toString());
                }
                else if (type.equals(File.class)) {
                    FileParameter.of(parameter).setFile((File) value);
                }
                else if (type.equals(Model.class)) {
                    ModelParameter.of(parameter).setModel((Model) value);
                } 
                else if (parameter instanceof ModelSetParameter) {
                    final ModelSetParameter p = 
                        ModelSetParameter.of(parameter);
                    // The field is read a second time, giving the same collection as value. Its
                    // contents are copied into an array in the collection's iteration order.
                    final Collection<Model> c = 
                        (Collection<Model>) field.get(wrapped);
                    final Model[] models = c.toArray(new Model[c.size()]);
                    p.setModels(models);
                }
                else if (type.equals(EnumSet.class)) {
                    // Collects the toString of each element; an empty EnumSet gives an empty
                    // selection.
                    final Set<String> selection = new HashSet<String>();
                    for (final Object e: (EnumSet<?>) value) {
                        selection.add(e.toString());
                    }
                    MultipleChoiceParameter.of(parameter).select(selection);
                } 
                else {
                    // Any other field type is rejected, matching the cases buildParameter refuses.
                    throw new IllegalArgumentException("Type '" 
                        + type.getName() + "' does not have any corresponding "
                        + "parameter type.");
                }  
            } 
            catch (final IllegalArgumentException e) {
                // Failures are logged and rethrown as IllegalArgumentException, as in setField;
                // the finally below resets accessibility.
                logger.warning(e.getMessage());
                throw e;
            } 
            catch (final ClassCastException e) {
                logger.warning(e.getMessage());
                throw new IllegalArgumentException(e);
            } 
            catch (final IllegalAccessException e) {
                logger.warning(e.getMessage());
                throw new IllegalArgumentException(e);
            } 
            finally {
                field.setAccessible(false);
            }
        }
    }
    
    @Override
    public Description description() {
        return this.description;
    }
    
    
    
    //------------------
    // Execution methods
    //------------------
    
    /*
     * Executes a method in a separate thread.
     */
    @Value @Accessors(fluent=true)
    private final class MethodExecution implements Runnable {
        
        /**
         * The reflected method invoked with no arguments on the wrapped object.
         */
        private final Method method;
        /**
         * Kept only to build log and error messages.
         */
        private final Annotation annotation;
        /**
         * Whether the invocation locks the wrapped object; the lifecycle methods take this from
         * the method's own annotation.
         */
        private final Boolean autoSynchronization;
        private final Future<?> future;
        
        private MethodExecution (
            final Method method, 
            final Annotation annotation,
            final Boolean autoSynchronization) 
        {
            this.method = method;
            this.annotation = annotation;
            this.autoSynchronization = autoSynchronization;
            // Submitting from the constructor starts the run as soon as the object is built. run
            // may begin before future is assigned, which is harmless because run never reads
            // future; only wait() does.
            this.future = executionPool.submit(this);
        }
        
        @Override public void run() {
            
            logger.finer("Temporary directory: " + 
                System.getProperty("egg.tmpdir"));
            
            // With autoSynchronization, the call holds the wrapped object's monitor, serializing
            // it with setField, setParameter, buildParameter and other auto-synchronized methods.
            // Otherwise a fresh private object is locked, which excludes nothing. The same object
            // is passed to Task.run for its output callbacks.
            final Object synchronization = autoSynchronization
                ? wrapped : new Object();
            Object result = null;
            
            synchronized (synchronization) {
                try {
                    method.setAccessible(true);
                    // A method that needs arguments makes invoke throw IllegalArgumentException,
                    // caught below.
                    result = method.invoke(wrapped);
                }
                catch (final IllegalAccessException e) {
                    // Each caught failure is recorded in errors rather than rethrown, so the
                    // Future completes normally and wait() sees no ExecutionException for it.
                    final String message = 
                        "Cannot execute method " + annotation.toString() + " "
                        + "on " + method.getName() + ", because it is not "
                        + "public: " + e;
                    logger.warning(message);
                    errors.add(message);
                    logger.throwing(wrapped.getClass().getName(), 
                        method.getName(), e);
                }
                catch (final IllegalArgumentException e) {
                    final String message = 
                        "Cannot execute method " + annotation.toString() + " "
                        + "on " + method.getName() + ", because it requires " 
                        + "arguments : " + e;
                    logger.warning(message);
                    errors.add(message);
                    logger.throwing(wrapped.getClass().getName(), 
                        method.getName(), e);
                }
                catch (final InvocationTargetException e) {
                    final String message = 
                        "Cannot execute method " + annotation.toString() + " "
                        + "on " + method.getName() + ", because it throws "     
                        + "an exception: " + e.getTargetException();
                    logger.warning(message);
                    // The target exception's stack trace goes to standard error in addition to the
                    // log.
                    e.getTargetException().printStackTrace();
                    logger.throwing(wrapped.getClass().getName(), 
                        method.getName(), e.getTargetException());
                    errors.add(message);
                }
            }
            
            // The command runs after the monitor is released but in the same pool thread. wait()
            // therefore also waits for the external process to finish, and each output line takes
            // the same lock again.
            if (result instanceof Task)
                ((Task) result).run(synchronization);
        }
    }
    
    @Data @Accessors(fluent=true)
    public final class Task {
        
        /**
         * Commons Exec command line to run; fixed at construction.
         */
        private final CommandLine command;
        private File workingDirectory =
            Configuration.instance().temporaryDirectory();
        /**
         * Receives each standard output line; replaceable through the generated fluent setter.
         */
        private LineOutputHandler out = new NoOutputHandler();
        /**
         * Receives each standard error line, just as out does for standard output.
         */
        private LineOutputHandler err = new NoOutputHandler();
        @Getter(AccessLevel.PACKAGE) @Setter(AccessLevel.PACKAGE)
        private Future<?> future;
        
        /**
         * Task is an inner class, so creating one needs an enclosing AnnotatedService, for example
         * via a Wrapper-injected field. The constructor is package-private.
         */
        Task (final CommandLine command) {
            this.command = command;
        }
        
        /**
         * Runs the command synchronously. LogOutputStream splits each stream into lines, and each
         * line reaches out() or err() while holding the lock passed in. With autoSynchronization,
         * that lock is the wrapped object itself.
         */
        public void run(final Object synchronization) {
            final Executor executor = new DefaultExecutor();
            final PumpStreamHandler handler = new PumpStreamHandler(
                new LogOutputStream() {
                    @Override protected void processLine(
                        final String line, final int level) 
                    {
                        synchronized(synchronization) {
                            out().call(line);
                        }
                    }
                },
                new LogOutputStream() {
                    @Override protected void processLine(
                        final String line, final int level) 
                    {
                        synchronized(synchronization) {
                            err().call(line);
                        }
                    }
                });
            executor.setStreamHandler(handler);
            executor.setWorkingDirectory(workingDirectory());
            // In Commons Exec, a timeout of -1 means no timeout. The watchdog is there so kill can
            // call destroyProcess on it.
            executor.setWatchdog(new ExecuteWatchdog(-1));
            // Registered before execute, so kill can reach a process that is still running.
            executors().add(executor);
            logger.fine("Adding command:\u00A0" + command());
            try {
                logger.info("Starting command:\u00A0" + command());
                // Blocks this pool thread until the process ends.
                final int result = executor.execute(command());
                logger.info("Ending command:\u00A0" + command());
                if (result != 0) {
                    final String message =
                            "Execution of " + command() + " "
                                    + "in " + this.workingDirectory + " "
                                    + "returned " + result + ".";
                    logger.warning(message);
                    errors.add(message);
                }
            } catch (final Exception e) {
                // Start failures, exceptions from execute and a process destroyed by kill all end
                // here. They are recorded but not rethrown, so the pool task completes normally.
                final String message =
                        "In execution of " + command() + " "
                                + "in " + this.workingDirectory + ", "
                                + "received error: " + e.getMessage();
                logger.warning(message);
                errors.add(message);
            }
        }
    }
    
    /**
     * Wait until all methods are executed.
     */
    private void wait(final Collection<MethodExecution> executions) {
        // Waits for each future in list order, blocking until that execution and any Task it
        // returned have finished. Interruption and cancellation are logged at fine level, and the
        // loop continues with the next execution.
        for (final MethodExecution execution : executions) {
            try {
                execution.future().get();
            }
            catch (final InterruptedException e) {
                final String message = "Interrupted method "
                        + execution.annotation + " " + execution.method + ".";
                logger.fine(message);
            }
            catch (final ExecutionException e) {
                // Only exceptions that MethodExecution.run does not catch itself arrive here,
                // wrapped in ExecutionException; they are logged and recorded.
                final String message =
                        "Cannot execute method "
                                + execution.annotation
                                + " "
                                + execution.method
                                + ", because: "
                                + e.getMessage()
                                + ".";
                this.logger.warning(message);
                this.logger.throwing(wrapped.getClass().getName(),
                        execution.method().toString(), e);
                errors.add(message);
            }
            catch (final CancellationException e) {
                final String message = "Cancelled method "
                        + execution.annotation + " " + execution.method + ".";
                logger.fine(message);
            }
        }
    }
    
    /**
     * Runs every Initialize method and waits for all of them. Only then does it copy parameters
     * from the given description into fields, so values the initializers set are overwritten by
     * actual parameter values. The given description's parameters are paired with fields through
     * equalsUnset.
     */
    @Override public void configure(final Description description) {
        try {
            logger.finer("Configuring service using " + description);
            final List<MethodExecution> executions = 
                new ArrayList<MethodExecution>();
            
            // Execute all @Initialize methods.
            for (final Method m : ReflectionUtils.getAllMethods(
                    wrapped.getClass(),
                    ReflectionUtils.withAnnotation(Initialize.class))) 
            {
                final Initialize annotation = 
                    m.getAnnotation(Initialize.class);
                executions.add(new MethodExecution(
                        m, annotation, annotation.autoSynchronization())); 
            }
            wait(executions);
            
            // Update fields for which the new description provides
            // actual values.
            for (final Parameter<?> p : description.parameters()) {
                try {
                    // Only parameters that report isActualParameter are copied; the rest leave
                    // their fields unchanged.
                    if (p.isActualParameter()) {
                        logger.finest("Updating field " 
                            + fieldOfParameter(p).getName()
                            + " with parameter " + p);
                        // setField also resynchronizes this wrapper's own parameter in its finally
                        // block.
                        setField(p);
                    }
                } 
                catch (final Exception e) {
                    logger.warning("Cannot set field using parameter " 
                        + p.getName() + ", because: " + e);
                    // AssertionError is an Error, not an Exception, so the outer catch does not
                    // wrap it a second time.
                    throw new AssertionError(e);
                }
            }
        } 
        catch (final Exception e) {
            logger.throwing(this.getClass().getName(), 
                "void configure(final Description description)", e);
            throw new AssertionError(e);
        }
    };
    
    /**
     * Copies every actual parameter held by this wrapper's description into its field. It then
     * submits all Launch methods before awaiting any, so they run in parallel unless
     * autoSynchronization serializes them on the wrapped object.
     */
    @Override public void run() {
        try {
            // Set all fields before executing the @Launch methods.
            for (final Parameter<?> p : description.parameters()) {
                if (p.isActualParameter()) {
                    setField(p);
                }
            }
            
            final List<MethodExecution> executions = new ArrayList<MethodExecution>();
            
            // Execute all @Launch methods.
            for (final Method m : ReflectionUtils.getAllMethods(
                    wrapped.getClass(),
                    ReflectionUtils.withAnnotation(Launch.class))) 
            {
                final Launch annotation = 
                    m.getAnnotation(Launch.class);
                executions.add(new MethodExecution(
                        m, annotation, annotation.autoSynchronization())); 
            }
                    
            wait(executions);
        } 
        catch (final Exception e) {
            logger.throwing(this.getClass().getName(), 
                "void run()", e);
            throw new AssertionError(e);
        }
    }

    /**
     * Runs all Refresh methods, then copies every field back into its parameter. Field changes
     * made by those methods are thereby reflected in the stored parameters.
     */
    @Override
    public void refresh() {
        try {
            final List<MethodExecution> executions = new ArrayList<MethodExecution>();
            
            // Execute all @Refresh methods.
            for (final Method m : ReflectionUtils.getAllMethods(
                    wrapped.getClass(),
                    ReflectionUtils.withAnnotation(Refresh.class))) 
            {
                final Refresh annotation = 
                    m.getAnnotation(Refresh.class);
                executions.add(new MethodExecution(
                        m, annotation, annotation.autoSynchronization())); 
            }
            wait(executions);
            
            // Update parameters from the current field values.
            for (final Field f : fields) {
                setParameter(f);
            }
        }
        catch (final Exception e) {
            logger.throwing(this.getClass().getName(),
                "void refresh()", e);
            throw new AssertionError(e);
        }
    }
    
    /**
     * Applies only the changed parameters, each matched to its field through equalsUnset. All
     * Update methods then run and are awaited.
     */
    @Override public void update(final Parameter<?>[] changed) {
        try {
            // Set the changed fields before executing the @Update methods.
            for (final Parameter<?> p : changed) {
                if (p.isActualParameter()) {
                    setField(p);
                }
            }
            
            final List<MethodExecution> executions = 
                new ArrayList<MethodExecution>();
            // Execute all update methods. 
            for (final Method m : ReflectionUtils.getAllMethods(
                    wrapped.getClass(),
                    ReflectionUtils.withAnnotation(Update.class))) 
            {
                final Update annotation = 
                    m.getAnnotation(Update.class);
                executions.add(new MethodExecution(
                        m, annotation, annotation.autoSynchronization())); 
            } 
                    
            wait(executions);
        } 
        catch (final Exception e) {
            logger.throwing(this.getClass().getName(), 
                "void update(final Parameter<?>[] changed)", e);
            throw new AssertionError(e);
        }    
    };

    /**
     * Runs and awaits the Kill methods first, then destroys every registered command process.
     * shutdownNow then interrupts pool threads. Any later lifecycle call fails, because submission
     * is rejected and the resulting exception becomes an AssertionError.
     */
    @Override public void kill() {
        try {
            final List<MethodExecution> executions = new ArrayList<MethodExecution>();
            // Execute all @Kill methods. 
            for (final Method m : ReflectionUtils.getAllMethods(
                    wrapped.getClass(),
                    ReflectionUtils.withAnnotation(Kill.class))) 
            {
                final Kill annotation = m.getAnnotation(Kill.class);
                executions.add(new MethodExecution(
                        m, annotation, annotation.autoSynchronization())); 
            }
            
            wait(executions);
            
            // Destroy all executors.
            logger.fine("Killing executors...");
            for (Executor executor : executors)
                executor.getWatchdog().destroyProcess();
            executionPool.shutdownNow();
        } 
        catch (final Exception e) {
            logger.throwing(this.getClass().getName(), 
                "void kill()", e);
            throw new AssertionError(e);
        }
    }

    /**
     * Returns a snapshot array. Messages accumulate across all calls, because nothing in this
     * class removes them from the queue.
     */
    @Override public String[] errors() {
        try {
            return this.errors.toArray(
                new String[this.errors.size()]);
        }
        catch (final Exception e) {
            logger.throwing(this.getClass().getName(), 
                "String[] erros()", e);
            throw new AssertionError(e);
        }
    }
    
    @Override public Class<?> implementation() {
        // The runtime class of the wrapped object, which is also the class whose annotations drive
        // every reflective lookup.
        return this.wrapped.getClass();
    }
    
    @Override public void load() {
    }
    
    @Override public void unload() {
    }
    
    /**
     * Scans Example-annotated methods only while the map is empty. If no example was produced, the
     * scan and invocations repeat on every call. Each accepted method's result is wrapped in a new
     * AnnotatedService, which runs that wrapper's full constructor.
     */
    @Override public Example[] examples() {
        try {
            if (this.methodOfExample.isEmpty()) {
                final Set<Method> all = ReflectionUtils.getAllMethods(
                    wrapped.getClass(), 
                    ReflectionUtils.withAnnotation( 
                        org.belvinia.alligator.service.annotation.Example.class));
                for (final Method method : all) {
                    // The return type must equal the wrapped class exactly, so a method declared
                    // to return a supertype is skipped. A method that takes parameters is skipped
                    // with the same warning text.
                    if (!method.getReturnType().equals(wrapped.getClass())
                        || method.getParameterTypes().length != 0) 
                    {
                        this.logger.warning("Annotation @Example on the "
                            + "method " + method.getName() + " that does "
                            + "not return an instance of the service.");
                        continue;
                    }
                    
                    try {
                        final org.belvinia.alligator.service.annotation.Example annotation = 
                            method.getAnnotation(
                                org.belvinia.alligator.service.annotation.Example.class);
                        final Object r;
                        // Static example methods are invoked with no receiver; instance methods
                        // are invoked on the wrapped object itself.
                        if (Modifier.isStatic(method.getModifiers()))
                            r = method.invoke(null);
                        else
                            r = method.invoke(wrapped);
                        final Example e = Example.of(AnnotatedService.of(r))
                            .name(annotation.name()).help(annotation.help());
                        methodOfExample.put(e, method);
                    }
                    catch (final Exception e) {
                        // A failure in one example is logged and skipped, so the remaining
                        // examples are still collected.
                        this.logger.warning("Cannot obtain example because: "
                            + e.getMessage());
                        this.logger.throwing(wrapped.getClass().getName(), 
                            method.toString(), e);
                    }
                }
            }
            
            // The array follows HashMap key order, which is unspecified.
            return this.methodOfExample.keySet().toArray(new Example[this.methodOfExample.size()]);
        }
        catch (final Exception e) {
            logger.throwing(this.getClass().getName(), 
                "Example[] examples()", e);
            throw new AssertionError(e);
        }
    }
}
