/*
 * Spring post-processor that, after each bean is initialized, runs every registered processor
 * whose accept matches that bean. It also offers static helpers that add a post-processor instance
 * to a list or array held by a bean, unless an instance of the same kind is already there. The
 * helpers build and return the new collection, or null when nothing needs to change, and callers
 * write the result back themselves. The field-based helpers read the private field by reflection,
 * first unwrapping an AOP proxy to its target.
 */
package com.drarenor.app.service.processor;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.aop.framework.AopProxyUtils;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.util.ReflectionUtils;

/**
 * 调用过程Bean对象处理器容器
 */
public class DWInvokerBeanContainerBeanProcessor implements BeanPostProcessor {

	static private Log log = LogFactory.getLog(DWInvokerBeanContainerBeanProcessor.class);

	/** 已注册的处理器列表 */
	private List<DWInvokerBeanProcessor> targetProcessors = new ArrayList<>();

	/**
	 * 注册目标处理器
	 * @param processor
	 */
	public void registerProcessor(DWInvokerBeanProcessor processor) {
		// Null is rejected here so that the loop in postProcessAfterInitialization can call accept
		// on every entry without checking.
		if(processor == null) {
			throw new IllegalArgumentException("processor is null!");
		}
		targetProcessors.add(processor);
	}

	/*
	 * =========================================
	 * ============ BeanPostProcessor ==========
	 * =========================================
	 */
	
	@Override
	public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {

		// Holds the most recently accepting processor, so that a logged failure can name it.
		DWInvokerBeanProcessor targetProcessor = null;

		try {

			// Processors run in registration order, and every one that accepts runs, not just the
			// first.
			for (DWInvokerBeanProcessor innerProcessor : targetProcessors) {
				if(innerProcessor.accept(bean)) {
					targetProcessor = innerProcessor;
					// The value returned by process is ignored, so a processor can only change the
					// bean in place; it cannot replace it.
					targetProcessor.process(bean, beanName);
				}
			}

		} catch (Exception e) {
			// The type is logged as an empty string when the failure happened before any processor
			// accepted.
			String type = targetProcessor == null ? "" : targetProcessor.getClass().getName();
			log.error(String.format("Service Chain DWInvokerBeanDefaultProcessor failed! type=%s, beanName=%s", type, beanName), e);
		}

		// Always returns the original bean, even after a failure. The exception is logged and not
		// rethrown, and any processors after the failing one are skipped.
		return bean;
	}

	/**
	 * 拿取对应类型的栏位值列表，若目标{Field}不存在，则新建并添加，已存在，则不处理
	 * @param bean
	 * @param fieldName
	 * @param processorType
	 * @param <T>
	 * @return
	 */
	@Deprecated
	@SuppressWarnings( "unchecked" )
	public static <T> List<T> getFieldListValue(final Object bean, String fieldName, final Class<? extends T> processorType) throws NoSuchFieldException, IllegalAccessException, InstantiationException {

		// A match is any existing element that is an instance of processorType. A new element
		// comes from its no-argument constructor, and checked reflection errors are wrapped in
		// RuntimeException.
		return getFieldListValueCore(bean, fieldName, processorType::isInstance, () -> {
			try {
				return processorType.newInstance();
			} catch (InstantiationException | IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		});
	}

	/**
	 * 若{@code sourceList}的返回值不存在{@code processorType}类型的元素，则新建该类型实例添加至对应列表并执行{@code updater}<br>
	 * 若{@code processorType}类型的元素在sourceList中已存在，则return null
	 * @param sourceList
	 * @param processorType
	 * @param updater
	 * @return
	 * @throws IllegalAccessException
	 * @throws InstantiationException
	 */
	@SuppressWarnings("unchecked")
	public static <T> List<T> addValueIfNecessary(Supplier<List<T>> sourceList, Class<? extends T> processorType, Consumer<List<T>> updater) throws IllegalAccessException, InstantiationException {

		// A non-null list from the supplier is changed in place by the add below.
		List<T> value = sourceList.get();

		if (value == null) {
			value = new ArrayList<>();
		}

		// Returning null tells the caller that an instance already exists and nothing should be
		// written back.
		boolean isProcessorExist = value.stream().anyMatch(processorType::isInstance);

		if (isProcessorExist) {
			return null;
		}

		// The new instance is created through the type's no-argument constructor.
		value.add(processorType.newInstance());

		// The updater runs only when an element was actually added.
		updater.accept(value);

		return value;
	}

	/**
	 * 若{@code sourceCollectionSupplier}的返回值不存在{@code newValueSupplier}所返回类型的元素，则将{@code newValueSupplier}提供的元素添加至数组后执行{@code updater}
	 * @param sourceCollectionSupplier
	 * @param collectionItemBaseType
	 * @param newValueSupplier
	 * @param updater
	 * @return
	 * @throws IllegalAccessException
	 * @throws InstantiationException
	 */
	@SuppressWarnings("unchecked")
	public static <T> T[] addValueIfNecessary(Supplier<Collection<T>> sourceCollectionSupplier,Class<T> collectionItemBaseType, Supplier<? extends T> newValueSupplier, Consumer<T[]> updater) throws IllegalAccessException, InstantiationException {

		// A null collection is treated as empty, so the new value is always added and the updater
		// called.
		Collection<T> valueCollection = sourceCollectionSupplier.get();

		if (valueCollection == null) {
			valueCollection = new ArrayList<>();
		}

		// The new value is created before the check, and it is dropped if a match is found.
		T newValue = newValueSupplier.get();

		// The match uses the new value's runtime class, so an element of that class or any
		// subclass of it counts as already present.
		boolean newValueExists = valueCollection.stream().anyMatch(newValue.getClass()::isInstance);

		if (newValueExists) {
			return null;
		}

		valueCollection.add(newValue);

		// Example: a collection of two elements with no match grows to three, and this gives a
		// three-element array of collectionItemBaseType.
		T[] valueArray = valueCollection.toArray((T[]) Array.newInstance(collectionItemBaseType, valueCollection.size()));

		updater.accept(valueArray);

		return valueArray;
	}


	/**
	 * 拿取对应类型的栏位值，若目标{Field}不存在，则新建并添加，已存在，则不处理
	 * @param bean
	 * @param fieldName
	 * @param baseClass
	 * @param processorType
	 * @param <T>
	 * @return
	 */
	@Deprecated
	@SuppressWarnings( "unchecked" )
	public static <T> T[] getFieldArrayValue(final Object bean, String fieldName, Class<T> baseClass, final Class<? extends T> processorType) throws NoSuchFieldException, IllegalAccessException, InstantiationException {
		// A null list means a matching processor is already present.
		List<T> value = getFieldListValue(bean, fieldName, processorType);
		// The array is typed by baseClass, such as MessagePostProcessor[], so that it fits the
		// bean's setter.
		return value == null ? null : value.toArray( (T[])Array.newInstance( baseClass, value.size() ) );
	}

	/**
	 * 添加一个类型为{@code baseClass} 的实例对象<br>
	 * 若{@code fieldName}指定List本身含有{@code instance} baseClass 类型的实例对象，则返回null。<br>
	 * 若不含有对应类型则向{@code bean} {@code fieldName} 所指定属性添加一个{@code instance} 对象
	 * @param bean
	 * @param fieldName
	 * @param baseClass
	 * @param instance
	 * @param <T>
	 * @return
	 */
	public static <T> T[] getFieldArrayValueWithNecessaryInstance(final Object bean, String fieldName, Class<T> baseClass, T instance) throws NoSuchFieldException, IllegalAccessException, InstantiationException {

		// The given instance itself is what gets added. Any existing element that is an instance
		// of the instance's own class counts as a match.
		List<T> value = getFieldListValueCore(bean, fieldName, instance.getClass()::isInstance, ()-> instance);

		return value == null ? null : value.toArray( (T[])Array.newInstance( baseClass, value.size() ) );
	}

	@SuppressWarnings( "unchecked" )
	private static <T> List<T> getFieldListValueCore(final Object bean, String fieldName, final Predicate<? super T> anyMatchPredicate, Supplier<T> instanceSupplier) throws NoSuchFieldException, IllegalAccessException, InstantiationException {

		Object targetBean = bean;

		// For a singleton-target AOP proxy, the field is read from the real target, because the
		// proxy class does not hold the field.
		if(AopUtils.isAopProxy(targetBean)) {
			targetBean = AopProxyUtils.getSingletonTarget(targetBean);
		}
		boolean isProcessorExist = false;

		// findField also searches superclasses, so the name may be a field declared in a parent
		// class of the bean.
		Field processorsField = ReflectionUtils.findField(targetBean.getClass(), fieldName);

		// 设置Field可设值
		processorsField.setAccessible(true);

		// Accessibility is turned on only around this read and switched back off right after it.
		Object sourceValue = processorsField.get(targetBean);

		List<T> value ;

		// An array field is copied into a new ArrayList, so adding to the list never touches the
		// bean's array. Example: [A, B] with no match becomes [A, B, X].
		if (sourceValue != null && sourceValue.getClass().isArray()) {
			value = new ArrayList<>(Arrays.asList((T[])sourceValue));
		} else {
			// A List field is used as-is, so the add below also changes the bean's own list.
			value = (List<T>)sourceValue;
		}

		// 设置Field为原状
		processorsField.setAccessible(false);

		// An empty or null field skips the match check, and the new instance is always added.
		if (value == null) {
			value = new ArrayList<>();
		} else {
			isProcessorExist = value.stream().anyMatch(anyMatchPredicate);
		}

		// Null means a matching element exists and the field's content was left alone.
		if (isProcessorExist) {
			return null;
		}

		// The supplier is called only here, after the check, so nothing is built when a match is
		// found.
		value.add(instanceSupplier.get());
		return value;
	}
}
