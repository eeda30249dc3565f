/*
 * Wraps one filesystem Lucene index directory: it creates the index when the directory is empty,
 * runs query strings against every field, and adds or deletes documents through one IndexWriter
 * shared by a reference count. Each write method opens the writer, does its work and closes it in
 * a finally block; the writer is really created only when the count goes from zero to one, and
 * optimized, closed and unlocked when it drops back to zero. The constructor calls the overridable
 * initialize before any subclass field initializers run.
 */
package com.gallerel.repository.search;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.MultiFieldQueryParser;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocCollector;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.NativeFSLockFactory;

public class SearchIndex {
    static final Logger LOG = Logger.getLogger(SearchIndex.class.getName());

    static {
        //Allow the write lock to be held or waited on for up to five seconds
        IndexWriter.setDefaultWriteLockTimeout(5000);

        //Don't place any limit on the number of boolean clauses, since the
        //client can't know what complexity of query will be too much for
        //us to handle.
        BooleanQuery.setMaxClauseCount(Integer.MAX_VALUE);
    }

    private final Directory indexDir;
    /**
     * Guards iWriter and writerUserCount together, so counting and creating or closing the writer
     * happen as one step.
     */
    private final Object mutex = new Object();
    private IndexWriter iWriter;
    /**
     * Number of callers currently holding the writer; zero means no writer is open.
     */
    private int writerUserCount;

    public SearchIndex(File indexDir) throws IOException {
        if (! indexDir.exists()) {
            indexDir.mkdirs();
        }
        this.indexDir = FSDirectory.getDirectory(indexDir, new NativeFSLockFactory(indexDir));
        // An existing index is kept; only a directory with no files gets a new empty index.
        if (!isInitialized()) {
            initialize();
        }
    }

    public SearchIndex(String indexDir) throws IOException {
        this(new File(indexDir));
    }

    public Directory getIndexDir() {
        return indexDir;
    }

    /**
     * Forces the writer closed whatever the count, then closes the directory even if that fails.
     */
    public void close() throws IOException {
        try {
            closeIndexWriter(true);
        } finally {
            indexDir.close();
        }
    }

    /**
     * Any file in the directory counts as an index; a listing failure reports false, which makes
     * the constructor create a fresh index over the directory.
     */
    public boolean isInitialized() {
        try {
            String[] list = indexDir.list();
            return list != null && list.length > 0;
        } catch (IOException e) {
            return false;
        }
    }

    public Iterator<Document> queryIndex(String queryString) throws IOException, ParseException {
        final IndexReader reader = IndexReader.open(this.indexDir);
        final IndexSearcher searcher = new IndexSearcher(reader);
        try {
            // Sized to the document count, so every matching document is collected rather than a
            // top-N subset.
            TopDocCollector collector = new TopDocCollector(searcher.maxDoc());

            Collection<String> allFields = reader.getFieldNames(IndexReader.FieldOption.ALL);
            String[] searchFields = allFields.toArray(new String[0]);

            final ScoreDoc[] hits;
            // A null or empty query returns an empty iterator; the finally block still closes the
            // searcher and reader.
            if (null == queryString || queryString.length() == 0) {
                Collection<Document> ret = Collections.emptyList();
                return ret.iterator();
            }

            Query query;
            // A field prefix such as name:x goes to the plain parser, with id as the field for
            // unprefixed terms; plain text like x is ORed across every field name in the index,
            // and a leading wildcard such as *x is allowed.
            if (queryString.contains(":")) {
                QueryParser parser = new QueryParser("id", new StandardAnalyzer());
                query = parser.parse(queryString);
            } else {
                MultiFieldQueryParser parser = new MultiFieldQueryParser(searchFields, new StandardAnalyzer());
                parser.setAllowLeadingWildcard(true);
                parser.setDefaultOperator(QueryParser.Operator.OR);
                query = parser.parse(queryString);
            }

            LOG.log(Level.FINE, "query [" + query.toString() + "]");
            searcher.search(query, collector);
            hits = collector.topDocs().scoreDocs;
            // Documents are loaded into a list before the finally block closes the searcher and
            // reader, so the returned iterator stays usable.
            List<Document> ret = new ArrayList<Document>(hits.length);
            for (ScoreDoc hit : hits) {
                ret.add(searcher.doc(hit.doc));
            }
            return ret.iterator();
        } finally {
            try {
                searcher.close();
            } finally {
                reader.close();
            }
        }
    }

    public void addToIndex(Document doc) throws IOException {
        IndexWriter iwriter = openIndexWriter();
        try {
            iwriter.addDocument(doc);
        } finally {
            closeIndexWriter();
        }
    }

    /**
     * All documents go through one writer session; if the iterator throws, documents added before
     * the failure are still committed when the writer closes.
     */
    public void addToIndex(Iterator<Document> docIter) throws IOException {
        IndexWriter iwriter = openIndexWriter();
        try {
            while (docIter.hasNext()) {
                iwriter.addDocument(docIter.next());
            }
        } finally {
            closeIndexWriter();
        }
    }

    public void removeFromIndex(Term term) throws IOException {
        IndexWriter iwriter = openIndexWriter();
        try {
            iwriter.deleteDocuments(term);
        } finally {
            closeIndexWriter();
        }
    }


    /**
     * Initializes the index
     */
    protected void initialize() throws IOException {
        synchronized (this.mutex) {
            // With create set to true this replaces any existing content with an empty index;
            // optimize and close leave segment files behind, so isInitialized then reports true.
            IndexWriter temp = new IndexWriter(this.indexDir, new StandardAnalyzer(), true,
                    IndexWriter.MaxFieldLength.UNLIMITED);
            try {
                temp.optimize();
            } finally {
                temp.close();
            }
        }
    }

    protected IndexWriter openIndexWriter() throws IOException {
        synchronized (this.mutex) {
            // Post-increment: only the caller that raises the count from zero creates the writer,
            // and later callers share it.
            if (writerUserCount++ == 0) {
                // Opens the existing index without creating it, so initialize must have run on
                // this directory first.
                this.iWriter = new IndexWriter(this.indexDir, new StandardAnalyzer(), false, IndexWriter.MaxFieldLength.UNLIMITED);
            }
        }
        return this.iWriter;
    }

    protected void closeIndexWriter() throws IOException {
        closeIndexWriter(false);
    }

    private void closeIndexWriter(boolean force) throws IOException {
        synchronized (this.mutex) {
            // With force the count is not decremented, and the writer is closed even while other
            // callers hold it.
            if (iWriter != null && (force || --writerUserCount == 0)) {
                IndexWriter temp = iWriter;
                iWriter = null;
                try {
                    // An optimize failure is ignored so that close still runs.
                    temp.optimize();
                } catch (IOException ioe) {
                    // problem with the optimize - that is not a disaster
                } 

                try {
                    temp.close();
                }
                finally {
                    // release a write lock that is still held, e.g. if closing failed
                    if (IndexWriter.isLocked(indexDir)) {
                        IndexWriter.unlock(indexDir);
                    }
                }
            }
        }
    }

}
