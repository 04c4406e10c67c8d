/*
 * Tracks, per metadata, the batches already published, and builds a status snapshot from those
 * finished by a given instant. Batches are recorded by addPublishedBatch and read by
 * getPublicationStatus, which filters them and passes them to PublicationStatus. That class merges
 * their logged values per variable, joins their registered entities and picks the most common
 * last-checked stamp. Callers then drop the handled batches with removePublishedBatches, or the
 * whole entry with remove.
 */
package cern.nxcals.ds.importer.producer.status;

import cern.nxcals.ds.importer.producer.MetaDataQueryToTimeAligner;
import cern.nxcals.ds.importer.producer.dao.BatchDAO;
import cern.nxcals.ds.importer.producer.model.LastLoggedValue;
import cern.nxcals.ds.importer.producer.model.Metadata;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import lombok.Data;
import org.springframework.stereotype.Component;

@Component
public class PublicationStatusManagerImpl implements PublicationStatusManager {
	/**
	 * Holds one concurrent set per metadata, so threads can add, read and remove at the same time
	 * without extra locking.
	 */
	private final Map<Metadata, Set<BatchInfo>> metaBatchInfo = new ConcurrentHashMap<>();

	@Override
	public void addPublishedBatch(Metadata metadata, BatchDAO.Batch batch) {
		// computeIfAbsent creates the set atomically, so two threads adding the first batch for a
		// metadata end up sharing one set.
		metaBatchInfo.computeIfAbsent(metadata, k -> Collections.newSetFromMap(new ConcurrentHashMap<>()))
				.add(new BatchInfo(batch));
	}

	@Override
	public PublicationStatus getPublicationStatus(Metadata metadata, Instant until) {
		Collection<BatchInfo> processedBatches = getPublishedBatches(metadata, until);
		return new PublicationStatus(metadata.getGroupId(), processedBatches);
	}

	@Override
	public void removePublishedBatches(Metadata metadata, Collection<BatchInfo> processedBatches) {
		// Unknown metadata is ignored rather than creating an empty entry; one look-up, as another thread may remove it.
		Set<BatchInfo> metadataBatches = metaBatchInfo.get(metadata);
		if (metadataBatches == null) {
			return;
		}
		// Even if the set becomes empty here, the map entry stays until remove is called.
		metadataBatches.removeAll(processedBatches);
	}

	@Override
	public void remove(Metadata metadata) {
		metaBatchInfo.remove(metadata);
	}

	private Collection<BatchInfo> getPublishedBatches(Metadata metadata, Instant until) {
		// Copies the matching batches into a new set, so the status does not change when the live
		// set is modified later.
		Collection<BatchInfo> publishedBatches = new HashSet<>();
		Set<BatchInfo> metadataBatches = metaBatchInfo.get(metadata);
		if (metadataBatches == null) {
			return publishedBatches;
		}
		for (BatchInfo batchInfo : metadataBatches) {
			// The bound is inclusive: a batch ending at 10:00 is kept for a query until 10:00,
			// while one ending at 10:01 is not.
			if (!batchInfo.getUntil().isAfter(until)) {
				publishedBatches.add(batchInfo);
			}
		}
		return publishedBatches;
	}

	@Data
	public static class PublicationStatus {
		private final int groupId;
		private final Collection<BatchInfo> publishedBatches;
		private final Collection<VariableAndStamp> lastLoggedValues;
		private final Collection<VariableAndStatus> registeredEntities;
		private final Timestamp lastCheckedStamp;
		private final Set<Timestamp> lastCheckedStamps;

		/**
		 * Order matters: lastLoggedValues must be computed before both stamp calculations, which
		 * read it.
		 */
		public PublicationStatus(int groupId, Collection<BatchInfo> processedBatches) {
			this.groupId = groupId;
			this.publishedBatches = processedBatches;
			this.lastLoggedValues = processLastLoggedValues();
			this.registeredEntities = processRegisteredEntities();
			this.lastCheckedStamp = calculateLastCheckedStamp();
			this.lastCheckedStamps = calculateLastCheckedStamps();
		}

		private Set<Timestamp> calculateLastCheckedStamps() {
			return lastLoggedValues.stream().collect(Collectors.groupingBy(VariableAndStamp::getLastCheckedStamp))
					.keySet();
		}

		// The stamp shared by the largest number of variables
		private Timestamp calculateLastCheckedStamp() {
			// Throws when there are no logged values, for example when no batch is due yet. Among
			// stamps tied for the largest count, the winner depends on the hash map's iteration
			// order.
			return lastLoggedValues.stream().collect(Collectors.groupingBy(VariableAndStamp::getLastCheckedStamp))
					.entrySet().stream()
					.sorted(Comparator.comparing(
							(Map.Entry<Timestamp, List<VariableAndStamp>> e) -> e.getValue().size()).reversed())
					.findFirst().map(Map.Entry::getKey)
					.orElseThrow(() ->
							new IllegalStateException("Cannot find last checked stamp from published batches"));
		}

		private Collection<VariableAndStatus> processRegisteredEntities() {
			Set<VariableAndStatus> registered = new HashSet<>();
			for (BatchInfo batchInfo : publishedBatches) {
				registered.addAll(batchInfo.getRegisteredEntities());
			}
			return registered;
		}

		private Collection<VariableAndStamp> processLastLoggedValues() {
			Map<Long, LastLoggedValue> loggedValues = new HashMap<>();
			for (BatchInfo batchInfo : publishedBatches) {
				for (LastLoggedValue lastLoggedValue : batchInfo.getLastLoggedValues().values()) {
					// Keeps the value with the later stamp for each variable. On equal stamps the
					// first one seen stays, because isAfter is strict.
					loggedValues.merge(lastLoggedValue.getVariableId(), lastLoggedValue,
							(oldValue, newValue) -> newValue.getValue().getStamp().isAfter(oldValue.getValue().getStamp()) ? newValue : oldValue);
				}
			}
			return loggedValues.values().stream()
					.map(lastLogged -> new VariableAndStamp(
							lastLogged.getVariableId(),
							Timestamp.from(lastLogged.getValue().getStamp()),
							Timestamp.from(MetaDataQueryToTimeAligner.alignTime(lastLogged.getValue().getStamp(), true))))
					.collect(Collectors.toList());
		}
	}
}
